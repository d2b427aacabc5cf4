/*
 * Reads a sectioned text config into SIP account settings, outdoor-station cameras, the current
 * user's rights and a level pushbutton name, and writes the network values into the default shared
 * preferences. Reading the network section also registers with the Linphone core, using either a
 * local or a global proxy depending on whether the current Wi-Fi SSID equals the stored local
 * SSID; onConnectivityChanged repeats that choice with the proxy configs built by the last
 * register. Call history is downloaded over HTTPS with a trust store built from one certificate
 * file, saved to disk, and re-parsed to count new missed calls. Credentials must be present, from
 * preferences or a QR code, before register will run, and refreshHistory must set up the SSL
 * context before openHttpsConnection uses it.
 */
package de.evmevan.welcome.settings.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import de.evmevan.welcome.R;
import de.evmevan.welcome.history.History;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Log;

public class ConfigParser implements LinphoneSimpleListener.ConnectivityChangedListener {

    /**
     * Set by the constructor, so the last constructed object is the one instance() returns; it is
     * null until one has been built.
     */
    private static ConfigParser instance;

    /**
     * Replaced with a new list at the start of each parse, so parsing again never duplicates
     * cameras; it is null before the first parse.
     */
    private List<AdapterCamera> cameras;

    /**
     * Only the user section whose name matches sipUsername is kept here.
     */
    private AdapterUser user;

    private String globalSIPAddress;
    private String localSIPAddress;
    private String sipDomain;
    private String sipUsername;
    private String sipPassword;
    /**
     * Compared with the current Wi-Fi SSID to choose between the local and the global proxy.
     */
    private String localSSID;

    private String globalHistory;
    private String localHistory;

    /**
     * Set by register and onConnectivityChanged, then read by getHistoryFile to pick the local or
     * the global history URL.
     */
    private boolean localNetwork;

    public ArrayList<History> history = new ArrayList<History>();
    /**
     * Missed calls found in downloaded history; getMissedCalls adds terminatedCalls to it.
     */
    private int missedCalls = 0;
    /**
     * Calls counted locally through setTerminatedCall. parseHistory reduces it as new missed
     * entries show up in the history.
     */
    private int terminatedCalls = 0;

    /**
     * Built once by initCertificates and used by openHttpsConnection for every HTTPS history
     * request.
     */
    private SSLContext sslContext;

    static final private int localBandwidth = 380;
    static final private int globalBandwidth = 200;
    /**
     * Both proxy configs are built by register, but only one is added to the core at a time.
     * onConnectivityChanged swaps between them without rebuilding.
     */
    private LinphoneProxyConfig localConfig;
    private LinphoneProxyConfig globalConfig;

    private boolean hideDoorOpener;
    private boolean hideLightSwitch;

    private String tlsCertificate;
    private String bksCertificate;
    private boolean alwaysActive;

    private String levelPushbutton;

    /**
     * Counters start at zero for each new object, and the static instance now points here.
     */
    public ConfigParser() {
        instance = this;
        terminatedCalls = 0;
        missedCalls = 0;
    }

    public static ConfigParser instance() {
        return instance;
    }

    /**
     * Sections start with a bracketed header; lines outside a known section are skipped. Each
     * section parser reads up to a blank line or the next header. The network section ends by
     * registering, so the credentials must already be loaded before it is reached.
     */
    public void parse(Context context, String fileName) throws IOException {
        cameras = new ArrayList<AdapterCamera>();

        BufferedReader br = new BufferedReader(new FileReader(fileName));

        // Preferences are read only while no username is set, so values from a QR code or
        // setSIPUsername are not overwritten by stored ones.
        if (sipUsername == null) {
            // recreate
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            sipUsername = pref.getString(context.getString(R.string.pref_username_key), "");
            sipPassword = pref.getString(context.getString(R.string.pref_passwd_key), "");
            localSSID = pref.getString(context.getString(R.string.pref_local_network_ssid_key), "");
            hideDoorOpener = pref.getBoolean(context.getString(R.string.pref_hide_remote_door_opener_key), false);
            hideLightSwitch = pref.getBoolean(context.getString(R.string.pref_hide_lights_key), false);
            alwaysActive = pref.getBoolean(context.getString(R.string.pref_always_active_key), true);
        }

        // The anonymous Authenticator reads the fields each time it is asked, so later changes to
        // the username or password apply without setting it again.
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(sipUsername, sipPassword.toCharArray());
            }
        });

        String configLine;

        while ((configLine = br.readLine()) != null) {

            if (configLine.equals("[network]")) {
                Log.d("Parsing Network");
                parseGeneralSettings(context, br);
            } else if (configLine.startsWith("[outdoorstation_")) {
                Log.d("Parsing Outdoor Station");
                parseCamera(br, Integer.parseInt(configLine.split("_")[1].replace("]", "")));
            } else if (configLine.startsWith("[levelpushbutton]")) {
                Log.d("Parsing Levelpushbutton");
                parseLevelpushbutton(br);
            } else if (configLine.startsWith("[user_")) {
                Log.d("Parsing User");
                parseUser(br, Integer.parseInt(configLine.split("_")[1].replace("]", "")));
            }

        }
        br.close();
    }

    /**
     * Reads a line of a section. The next section's header is left in the reader for parse, and null
     * is returned instead.
     */
    private String readSectionLine(BufferedReader br) throws IOException {
        // The mark allows up to 1024 characters to be read before reset, enough to step back over
        // a header line so the outer parse loop can still see it.
        br.mark(1024);
        String line = br.readLine();
        if (line != null && line.startsWith("[")) {
            br.reset();
            return null;
        }
        return line;
    }

    /**
     * TCP is written as the default transport first, and a tls-certificate line later switches it
     * to TLS. Local values go under the plain preference keys, global values under the same keys
     * with "1" appended, and the domain goes under both.
     */
    private void parseGeneralSettings(Context context, BufferedReader br) throws IOException {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // use tcp connection by default
        editor.putBoolean(context.getString(R.string.pref_transport_tls_key), false);
        editor.putBoolean(context.getString(R.string.pref_transport_tcp_key), true);
        editor.putBoolean(context.getString(R.string.pref_transport_udp_key), false);
        // Cleared on every parse, so a config with no tls-certificate line leaves it null.
        // bksCertificate is not cleared here.
        tlsCertificate = null;

        String configLine;
        // A line is read only when it splits into exactly two parts on "=". "domain=example.org"
        // yields the value, while "domain=" gives one part and "a=b=c" gives three, so both are
        // ignored. Keys are matched by prefix, so the order of the branches matters.
        while ((configLine = readSectionLine(br)) != null && !configLine.equals("") && !configLine.startsWith("[")) {
            Log.d("Trying to parse: " + configLine);
            if (configLine.split("=").length == 2) {
                String param = configLine.split("=")[1];
                if (configLine.startsWith("domain")) {
                    sipDomain = param;
                    Log.d("Domain = " + sipDomain);
                    editor.putString(context.getString(R.string.pref_domain_key), sipDomain);
                    editor.putString(context.getString(R.string.pref_domain_key) + "1", sipDomain);
                } else if (configLine.startsWith("local-address")) {
                    localSIPAddress = param;
                    Log.d("Local adapter IP = " + localSIPAddress);
                    editor.putString(context.getString(R.string.pref_adapter_ip_key), localSIPAddress);
                    editor.putString(context.getString(R.string.pref_proxy_key), localSIPAddress);
                    editor.putBoolean(context.getString(R.string.pref_enable_outbound_proxy_key), true);
                    editor.putBoolean(context.getString(R.string.pref_disable_account_key), true);
                } else if (configLine.startsWith("global-address")) {
                    globalSIPAddress = param;
                    Log.d("Global adapter IP = " + globalSIPAddress);
                    editor.putString(context.getString(R.string.pref_adapter_ip_key) + "1", globalSIPAddress);
                    editor.putString(context.getString(R.string.pref_proxy_key) + "1", globalSIPAddress);
                    editor.putBoolean(context.getString(R.string.pref_enable_outbound_proxy_key) + "1", true);
                    editor.putBoolean(context.getString(R.string.pref_disable_account_key) + "1", true);
                } else if (configLine.startsWith("local-history")) {
                    localHistory = param;
                    Log.d("Local history URL = " + localHistory);
                } else if (configLine.startsWith("global-history")) {
                    globalHistory = param;
                    Log.d("Global history URL = " + globalHistory);
                } else if (configLine.startsWith("tls-certificate")) {
                    tlsCertificate = param;
                    Log.d("TLS certificate = " + tlsCertificate);
                    // use tls connection if certificate is available
                    editor.putBoolean(context.getString(R.string.pref_transport_tls_key), true);
                    editor.putBoolean(context.getString(R.string.pref_transport_tcp_key), false);
                    editor.putBoolean(context.getString(R.string.pref_transport_udp_key), false);
                } else if (configLine.startsWith("bks-certificate")) {
                    bksCertificate = param;
                }
            }
        }

        // The preferences are committed synchronously, before the Linphone manager is
        // reinitialised below.
        editor.commit();

        if (LinphoneManager.isInstanciated()) {
            try {
                // If the phone gives no IMEI, this is a random id that is stored in preferences
                // and reused.
                String uniqueID = getUniqueID(context); // use IMEI

                LinphoneManager.getInstance().setContactParams("instance=" + uniqueID + ";");
                LinphoneManager.getInstance().initFromConf();
            } catch (LinphoneManager.LinphoneConfigException e) {
                Log.e(e, "Unable to apply the configuration");
            }
        }

        // now register
        try {
            // A registration failure is only logged, so parsing goes on with the next section.
            register(context);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Users are parsed for every section, but only the one named like sipUsername is stored. A
     * later matching section replaces an earlier one.
     */
    private void parseUser(BufferedReader br, int id) throws IOException {

        String configLine;
        AdapterUser user = new AdapterUser(id);

        while ((configLine = readSectionLine(br)) != null && !(configLine.equals("")) && !configLine.startsWith("[")) {
            Log.d("Trying to parse: " + configLine);
            if (configLine.split("=").length == 2) {
                String param = configLine.split("=")[1];
                if (configLine.startsWith("user")) {
                    user.setUsername(param);
                    Log.d("User = " + param);
                } else if (configLine.startsWith("opendoor")) {
                    // Permission flags are true only for the exact value "yes"; any other value,
                    // including "Yes", gives false.
                    user.setOpenDoor(param.equals("yes"));
                    Log.d("Open door = " + param);
                } else if (configLine.startsWith("surveillance")) {
                    user.setSurveillance(param.equals("yes"));
                    Log.d("Surveillance = " + param);
                } else if (configLine.startsWith("switchlight")) {
                    user.setSwitchlight(param.equals("yes"));
                    Log.d("Switch light = " + param);
                } else if (configLine.startsWith("switching")) {
                    user.setSwitching(param.equals("yes"));
                    Log.d("Switching = " + param);
                }
            }
        }

        // getUsername may return null if the section had no user line; the result is compared with
        // the current SIP username.
        if (user.getUsername().equals(sipUsername)) {
            this.user = user;
        }
    }

    private void parseCamera(BufferedReader br, int id) throws IOException {
        String configLine;
        AdapterCamera cam = new AdapterCamera(id);

        while ((configLine = readSectionLine(br)) != null && !configLine.equals("") && !configLine.startsWith("[")) {
            Log.d("Trying to parse: " + configLine);
            if (configLine.split("=").length == 2) {
                String param = configLine.split("=")[1];
                if (configLine.startsWith("name")) {
                    cam.setName(param);
                    Log.d("Name = " + param);
                } else if (configLine.startsWith("address")) {
                    cam.setAddress(param);
                    Log.d("Address = " + param);
                } else if (configLine.startsWith("screenshot")) {
                    cam.setScreenshot(param.equals("yes"));
                    Log.d("Screenshot = " + param);
                } else if (configLine.startsWith("surveillance")) {
                    cam.setSurveillance(param.equals("yes"));
                    Log.d("Surveillance = " + param);
                } else if (configLine.startsWith("type")) {
                    cam.setType(param);
                    Log.d("Type = " + param);
                }
            }
        }

        // Every outdoor-station section is added, even one with no valid lines, and they keep the
        // order of the file.
        cameras.add(cam);
    }

    /**
     * Only the name key is read here; if there are several such sections, the last one wins.
     */
    private void parseLevelpushbutton(BufferedReader br) throws IOException {
        String configLine;

        while ((configLine = readSectionLine(br)) != null && !configLine.equals("") && !configLine.startsWith("[")) {
            Log.d("Trying to parse: " + configLine);
            if (configLine.split("=").length == 2) {
                String param = configLine.split("=")[1];
                if (configLine.startsWith("name")) {
                    levelPushbutton = param;
                    Log.d("Name = " + param);
                }
            }
        }
    }

    public String parseQRCodeSetSIPAccountAndReturnURL(Context context, String data) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String url = null;

        String username = null;
        String password = null;

        for (String value : data.split(" ")) {
            if (value.startsWith("URL=")) {
                url = value.replace("URL=", "");
            } else if (value.startsWith("USER=")) {
                username = value.replace("USER=", "");
                editor.putString(context.getString(R.string.pref_username_key), username);
                editor.putString(context.getString(R.string.pref_username_key) + "1", username);
            } else if (value.startsWith("PW=")) {
                password = value.replace("PW=", "");
                editor.putString(context.getString(R.string.pref_passwd_key), password);
                editor.putString(context.getString(R.string.pref_passwd_key) + "1", password);
            }
        }

        editor.commit();

        // A null username here makes register refuse to run, and makes the next parse reload the
        // credentials from preferences.
        sipUsername = username;
        sipPassword = password;

        return url;
    }

    private String getPhoneIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * The random value is only the default for a missing preference, so the first stored id is
     * kept on every later call.
     */
    private String getUniqueID(Context context) {
        String imei = getPhoneIMEI(context);

        if (imei == null) {
            // use random identifier
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int random = new Random().nextInt(65635);
            imei = prefs.getString("instance_uniqueid", String.valueOf(random));

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("instance_uniqueid", imei);
            edit.commit();
        }

        return imei;
    }

    /**
     * Auth infos and proxy configs are cleared first, so each call leaves exactly one account and
     * one proxy in the core. The route is set to the proxy, and an instance contact parameter is
     * added to each config so the device can be told apart.
     */
    public void register(Context context) throws LinphoneCoreException {
        if (!LinphoneManager.isInstanciated())
            throw new LinphoneCoreException("Linphone manager not instanciated !");

        if (sipUsername == null)
            throw new LinphoneCoreException("No config parsed yet !");

        LinphoneCore core = LinphoneManager.getLc();

        // create authentication structure from identity
        LinphoneAuthInfo lAuthInfo = LinphoneCoreFactory.instance().createAuthInfo(sipUsername, sipPassword, null);

        // add authentication info to LinphoneCore
        core.clearAuthInfos();
        core.addAuthInfo(lAuthInfo);

        // create proxy config
        String identity = "sip:" + sipUsername + "@" + sipDomain;
        String localProxy = "sip:" + localSIPAddress;
        String globalProxy = "sip:" + globalSIPAddress;
        String uniqueID = getUniqueID(context);

        core.clearProxyConfigs();

        localConfig = LinphoneCoreFactory.instance().createProxyConfig(identity, localProxy, null, true);
        localConfig.setRoute(localProxy);
        localConfig.setContactParameters("instance=" + uniqueID + ";");

        globalConfig = LinphoneCoreFactory.instance().createProxyConfig(identity, globalProxy, null, true);
        globalConfig.setRoute(globalProxy);
        globalConfig.setContactParameters("instance=" + uniqueID + ";");

        // check current connectivity
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // update reachability
        boolean networkReachable = false;
        if (netInfo != null) {
            networkReachable = netInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        // The core is told whether the active network is connected before the proxy is added and
        // the registrations are refreshed.
        core.setNetworkReachable(networkReachable);

        // get current wifi network
        final WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
        String networkSSID = myWifiInfo.getSSID();
        Log.d("network Wifi SSID = " + networkSSID + ", stored local SSID = " + localSSID);

        int numCores = Runtime.getRuntime().availableProcessors();

        // A null SSID, or any SSID other than the stored one, leads to the global proxy.
        if (networkSSID != null && networkSSID.equals(localSSID)) {
            // should be in local network
            Log.d("Now in local network");
            localNetwork = true;
            core.addProxyConfig(localConfig);
            core.setDefaultProxyConfig(localConfig);
            // The higher local bandwidth is used only on devices with more than one processor;
            // single-core devices get the global value even on the local network.
            if (numCores > 1) {
                core.setUploadBandwidth(localBandwidth);
                core.setDownloadBandwidth(localBandwidth);
            } else {
                core.setUploadBandwidth(globalBandwidth);
                core.setDownloadBandwidth(globalBandwidth);
            }
        } else {
            Log.d("Now in global network");
            localNetwork = false;
            core.addProxyConfig(globalConfig);
            core.setDefaultProxyConfig(globalConfig);
            core.setUploadBandwidth(globalBandwidth);
            core.setDownloadBandwidth(globalBandwidth);
        }

        // Forces the core to register again using the proxy that was just set as default.
        core.refreshRegisters();
    }

    @Override
    public void onConnectivityChanged(Context context, NetworkInfo ni, ConnectivityManager cm) {
        // should be only called when network changes (wifi - mobile networks)
        LinphoneCore core = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (core != null) {

            // get current wifi network
            final WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
            String networkSSID = myWifiInfo.getSSID();
            Log.d("network Wifi SSID = " + networkSSID + ", stored local SSID = " + localSSID);

            int numCores = Runtime.getRuntime().availableProcessors();

            // Proxies are cleared even when the matching config is null because register never
            // ran; in that case no proxy is added and the bandwidth is left as it was.
            core.clearProxyConfigs();

            // should be in local network
            if (networkSSID != null && networkSSID.equals(localSSID)) {
                Log.d("Now in local network");
                localNetwork = true;
                if (localConfig != null) {
                    try {
                        core.addProxyConfig(localConfig);
                        core.setDefaultProxyConfig(localConfig);
                    } catch (LinphoneCoreException e1) {
                    }
                    if (numCores > 1) {
                        core.setUploadBandwidth(localBandwidth);
                        core.setDownloadBandwidth(localBandwidth);
                    } else {
                        core.setUploadBandwidth(globalBandwidth);
                        core.setDownloadBandwidth(globalBandwidth);
                    }
                }
            } else {
                Log.d("Now in global network");
                localNetwork = false;
                if (globalConfig != null) {
                    try {
                        core.addProxyConfig(globalConfig);
                        core.setDefaultProxyConfig(globalConfig);
                    } catch (LinphoneCoreException e1) {
                    }
                    core.setUploadBandwidth(globalBandwidth);
                    core.setDownloadBandwidth(globalBandwidth);
                }
            }
            
            core.refreshRegisters();
        }
    }

    /**
     * Updates both the preference and the field, so the next register or connectivity change uses
     * the new SSID straight away.
     */
    public void saveLocalNetworkSSID(Context context, String SSID) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(context.getString(R.string.pref_local_network_ssid_key), SSID);
        this.localSSID = SSID;
        Log.d("network stored Wifi SSID as local = " + localSSID);
        editor.commit();
    }

    public List<AdapterCamera> getCameras() {
        return cameras;
    }

    /**
     * A positive id is lowered by one before the compare. For example, getCameraByID(3) returns
     * the camera parsed with id 2, while 0 and negative ids are compared unchanged.
     */
    public AdapterCamera getCameraByID(int id) {
        if (id > 0)
            id--;
        if (cameras != null) {
            for (AdapterCamera camera : cameras) {
                if (camera.getId() == id) {
                    return camera;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized, so two refreshes never download and rewrite the history file at the same time.
     * If initCertificates fails, sslContext stays null and the next call tries again.
     */
    public synchronized void refreshHistory(Context context) {
        if (sslContext == null)// only once
            try {
                initCertificates(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

        // The URL depends on localNetwork, so it follows the last proxy choice.
        String url = getHistoryFile();
        if (url != null) {
            fetchSaveAndParseHistoryFile(context, url);
        }
    }

    /**
     * The socket factory from sslContext is applied only to HTTPS connections; plain HTTP URLs are
     * opened without it. Reads time out after 1000 milliseconds.
     */
    public synchronized InputStream openHttpsConnection(String path) throws Exception {
        URL url = new URL(path);
        URLConnection con = url.openConnection();

        if (con instanceof HttpsURLConnection) {
            HttpsURLConnection c = (HttpsURLConnection) con;
            c.setSSLSocketFactory(sslContext.getSocketFactory());
            c.setHostnameVerifier(new AllowAllHostnameVerifier());
        }
        con.setReadTimeout(1000);
        return con.getInputStream();
    }

    /**
     * An empty keystore holds only the certificate from the configured file path, so HTTPS
     * connections made with the resulting context trust only servers whose chains lead to it.
     * Errors, including an expired or not yet valid certificate from checkValidity, are logged and
     * leave sslContext unchanged.
     */
    public void initCertificates(Context context) throws Exception {

        try {
            Log.e("Initialize SSL context ");
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty keystore without reading any stored data.
            keystore.load(null);

            File cert = new File(context.getString(R.string.tls_cert_file_path));
            InputStream cert_stream = new FileInputStream(cert);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(cert_stream);
            cert_stream.close();
            certificate.checkValidity();

            KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(certificate);

            keystore.setEntry("EvmeVan", entry, null);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(keystore);

            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            Log.d(e.fillInStackTrace());
        }

    }

    private void fetchSaveAndParseHistoryFile(Context context, String location) {
        fetchSaveAndParseHistoryFile(context, location, false);
    }

    /**
     * The old file is deleted first, then the download is written line by line with "\n" endings
     * and parsed. Any exception causes one retry with isRetry set; a second failure is only
     * logged.
     */
    private void fetchSaveAndParseHistoryFile(Context context, String location, boolean isRetry) {
        Log.e("Fetching history from " + location);
        try {
            // try to delete history file
            File file = new File(context.getString(R.string.hisotry_file_path));
            if (file.exists())
                file.delete();

            BufferedReader reader = new BufferedReader(new InputStreamReader(openHttpsConnection(location)));
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));

            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line + "\n");
            }

            reader.close();
            writer.close();

            Log.d("History downloaded, now trying to parse it");

            parseHistory(context);

        } catch (Exception e) {
            e.printStackTrace();
            if (!isRetry) {
                Log.d("Exception occured, retry");
                fetchSaveAndParseHistoryFile(context, location, true);
            }
        }
    }

    /**
     * Ids from the previous list are kept in a map before the list is replaced, so only entries
     * not seen before count as missed. On the first parse the map is empty, so every incoming
     * entry counts.
     */
    public void parseHistory(Context context) throws IOException {

        BufferedReader br = new BufferedReader(new FileReader(context.getString(R.string.hisotry_file_path)));

        HashMap<String, History> ids = new HashMap<String, History>();
        for (History h : history) {
            ids.put(h.getId(), h);
        }
        history = new ArrayList<History>();

        int missed = 0;

        // Locks the new list object, not the old one that other readers may still hold.
        synchronized (history) {
            String configLine;
            while ((configLine = br.readLine()) != null) {

                String[] split = configLine.split(" ");

                // Lines need at least five space-separated fields: id, date, time, station and
                // direction. Any further fields are image names, and shorter lines are skipped.
                if (split.length >= 5) {
                    String id = split[0];
                    String date = split[1];
                    String time = split[2];
                    String station = split[3];
                    String direction = split[4];
                    List<String> images = new ArrayList<String>();

                    for (int i = 5; i < split.length; i++) {
                        images.add(split[i]);
                    }

                    History h = new History(id, date, time, station, direction, images);
                    history.add(h);

                    if (!h.isOutgoing() && ids.get(h.getId()) == null) {
                        missed++;
                    }
                }
            }
        }
        Log.d("Missed " + missed + " " + terminatedCalls);
        // Caps the stored count at the number of entries now in the history.
        if (history.size() < missedCalls)
            missedCalls = history.size();
        // New missed entries reduce the local terminated count. With missed 3 and terminated 1,
        // terminated becomes 0 and missedCalls grows by 3. With missed 1 and terminated 3,
        // terminated becomes 2 and missedCalls grows by 1.
        if (missed > 0 && terminatedCalls > 0) {
            if (missed >= terminatedCalls) {
                terminatedCalls = 0;
            } else if (missed < terminatedCalls) {
                terminatedCalls -= missed;
            }
        }
        missedCalls += missed;
        br.close();
    }

    public void setTerminatedCall() {
        Log.d("Missed terminated");
        terminatedCalls++;
    }

    public int getMissedCalls() {
        return missedCalls + terminatedCalls;
    }

    public void clearMissedCalls() {
        missedCalls = 0;
        terminatedCalls = 0;
    }

    /**
     * Settings
     */

    public AdapterUser getUser() {
        return user;
    }

    public String getLocalSIPAddress() {
        return localSIPAddress;
    }

    public String getGatewayIP() {
        if (localSIPAddress == null) return null;
        String[] address = localSIPAddress.split(":");

        if (address.length == 2)
            return address[0];

        return localSIPAddress;
    }

    public String getGlobalSIPAddress() {
        return globalSIPAddress;
    }

    public String getHistoryFile() {

        String location;
        if (localNetwork)
            location = localHistory;
        else
            location = globalHistory;

        if (location != null) {
            try {
                URL url = new URL(location);

                int port = url.getPort();

                if (port == -1)

                    if (url.getProtocol().equalsIgnoreCase("https"))

                        port = 443;

                    else

                        port = 80;

                location = url.getProtocol() + "://" + url.getHost() + ":" + port + url.getPath();

                Log.d("history file: " + location);
            } catch (MalformedURLException e2) {
                Log.d(e2.getMessage());
            }
        }

        return location;
    }

    /**
     * Keeps only the protocol, host and port of the history URL. getHistoryFile has already made
     * the port explicit, so the port is not -1 here.
     */
    public String getHistoryIP() {
        String location = getHistoryFile();

        try {
            URL url = new URL(location);
            location = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();

            Log.d("history ip: " + location);
        } catch (MalformedURLException e2) {
            Log.d(e2.getMessage());
        }

        return location;
    }

    /**
     * Returns the live list; parseHistory replaces it, so a reference taken earlier keeps the old
     * entries.
     */
    public List<History> getHistory() {
        return history;
    }

    public String getSIPUsername() {
        return sipUsername;
    }

    public void setSIPUsername(String user) {
        sipUsername = user;
    }

    public String getSIPPassword() {
        return sipPassword;
    }

    public void setSIPPassword(String pwd) {
        sipPassword = pwd;
    }

    public boolean isRemoteOpenDoorHidden() {
        return hideDoorOpener;
    }

    /**
     * Changes only the field in memory; the preference that parse reads is not updated.
     */
    public void setHideRemoteOpenDoor(boolean allowed) {
        hideDoorOpener = allowed;
    }

    public boolean isLightSwitchHidden() {
        return hideLightSwitch;
    }

    public void setHideLightSwitch(boolean allowed) {
        hideLightSwitch = allowed;
    }

    public boolean isAlwaysActive() {
        return alwaysActive;
    }

    public void setAlwaysActive(boolean isChecked) {
        alwaysActive = isChecked;
    }

    public String getTLSCertificate() {
        return tlsCertificate;
    }

    /**
     * Returns the value of the bks-certificate line, which keeps its value across parses that lack
     * that line.
     */
    public String getDERCertificate() {
        return bksCertificate;
    }

    public String getLevelPushbutton() {
        return levelPushbutton;
    }
}
