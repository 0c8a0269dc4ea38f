/*
 * Settings screen for the gateway connection: the user can type, discover, test and save a
 * host:port pair, look it up by quick id, and reload the server configuration. Each long action
 * shows a progress dialog and runs on a worker thread or discovery callback. That work ends by
 * posting a Message to actionFinishedHandler, with the result code in arg1, the action id in arg2
 * and an optional text in obj. The handler dismisses the dialog and updates the views. Discovery
 * uses NSD on newer SDKs or a multicast ServiceDiscovery under a Wi-Fi multicast lock, and when
 * either stops without a result it falls back to DnsDiscoverer. Gateway details pass between the
 * steps through the shared preferences, so the onViewCreated wiring must run before any handler
 * message or updateUI call.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltevex.mobilegateway.connectivity.IGatewayClient;
import com.peltevex.mobilegateway.connectivity.http.GatewayClient;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig;
import com.peltevex.mobilegateway.zeroconf.ServiceDiscovery;
import com.peltevex.mobilegateway.zeroconf.ServiceDiscoveryDelegate;
import com.peltevex.mobilegateway.zeroconf.ServiceDiscoveryException;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.cloudapi.result.XmlCloudApiResult;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.factory.CloudApiClientFactory;
import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.factory.WelneTraFactory;
import com.fendabex.peltevex.factory.ResourceManagerFactory;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.DnsDiscoverer;
import com.fendabex.peltevex.util.NsdDiscoverer;
import com.fendabex.peltevex.util.ResourceManager;
import com.fendabex.peltevex.util.Statics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends Fragment implements IServerConfigChangedListener, ServiceDiscoveryDelegate{

    // ************************ L O G G E R ************************
    private Logger log = LoggerFactory.getLogger(this.getClass());

    // ************************ C O N S T A N T S ************************
    private final int actionDiscover = 10;
    /**
     * Action ids sent in Message.arg2 so the single handler can tell which background action a
     * result belongs to; each worker must set one of these or the handler ignores a successful
     * result.
     */
    private final int actionTest = 11;
    private final int actionServerConfig = 12;
    private final int actionQuickId = 13;
    
    // ************************ M E M B E R S ************************
    private EditText hostTextField;
    private Button discoverBtn;
    private Button quickIdBtn;
    private Button testConnBtn;
    private Button saveBtn;
    private Button reloadConfigBtn;
    /**
     * Loaded in onViewCreated and used as the common store: discovery and save write the gateway
     * host and port here, and the test, display and server-config paths read them back.
     */
    private SharedPreferences prefs;
    /**
     * Shared by every action and replaced each time one starts; the handler dismisses whatever
     * dialog is current when any result arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by the discovery callbacks, which may run off the main thread, and read by the
     * handler to decide whether a successful discover result actually found a gateway; reset on
     * each discover click.
     */
    private boolean serviceDiscovered = false;
    private boolean viewCreated = false;
    /**
     * Limits the "gateway not found" alert to one per discover click, since the NSD and DNS paths
     * can each report back.
     */
    private boolean discoverAlertDisplayed = false;
    
    // ************************ H A N D L E R ************************
    private Handler actionFinishedHandler = new Handler(new Handler.Callback() {
        // Built without an explicit Looper, so it uses the looper of the thread that constructs
        // the fragment; handleMessage therefore runs there and not on the worker threads that post
        // to it, which is what allows it to touch views.
        public boolean handleMessage(Message msg) {
            // Every action shows a progress dialog before it posts, so the dialog is dismissed
            // first whatever the outcome.
            progressDialog.dismiss();
            int resultCode = msg.arg1;
            String message = (String) msg.obj;
            if (resultCode == Statics.SUCCESS) {
                if (msg.arg2 == actionDiscover) {
                    if(serviceDiscovered){
                        log.debug("Updating UI...");
                        hostTextField.setText(String.format("%s:%s", prefs.getString(Statics.PREFS_GATEWAY_HOST, ""), String.valueOf(prefs.getInt(Statics.PREFS_GATEWAY_PORT, 9444))));
                        Toast t = Toast.makeText(getActivity(), getString(R.string.info_gw_discover_ok), Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.TOP, t.getXOffset(), t.getYOffset());
                        t.show();
                        // Resets button visibility for the new text, which also hides the save
                        // button until a fresh connection test succeeds.
                        updateUI();
                    } else {
                        if(!discoverAlertDisplayed){
                            discoverAlertDisplayed = true;
                            AlertHelper.newAlertDialog(getActivity(), "", getString(R.string.info_gw_discover_nok), getString(R.string.misc_ok)).show();
                        }
                    }
                } else if (msg.arg2 == actionTest) {
                    Toast t = Toast.makeText(getActivity(), getString(R.string.info_gw_test_ok), Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.TOP, t.getXOffset(), t.getYOffset());
                    t.show();
                    // Saving is only offered after a successful test, because updateUI always
                    // hides this button.
                    saveBtn.setVisibility(View.VISIBLE);
                } else if (msg.arg2 == actionQuickId) {
                    try {
                        ResourceManager rm  = ResourceManagerFactory.get();
                        // The quick-id worker has already stored its result and synced it into the
                        // ResourceManager, so the host and port are read from there rather than
                        // from msg.obj.
                        hostTextField.setText(String.format("%s:%s", rm.getGatewayHost(), rm.getGatewayPort()));
                    } catch (Exception e){
                        log.error(e.getMessage(), e);
                        AlertHelper.newAlertDialog(getActivity(), "", e.getMessage(), getString(R.string.misc_ok)).show();
                    }
                } else if (msg.arg2 == actionServerConfig) {
                    // Notifies registered listeners, this fragment included when it was made by
                    // newInstance, which refresh their views through onServerConfigChanged.
                    EventHandler.get().fireServerConfigChanged();
                }
            } else {
                // All failures, whatever the action, end here with the worker's text as the alert
                // message.
                AlertHelper.newAlertDialog(getActivity(), "", message, getString(R.string.misc_ok)).show();
            }
            return true;
        }
    });

    /**
     * Use this factory method to create a new instance of
     * this fragment and register it for server config changes.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        // Registering here is what makes onServerConfigChanged reach this fragment; an instance
        // made with the plain constructor is not registered.
        SettingsFragment fragment = new SettingsFragment();
        EventHandler.get().registerServerChangedListener(fragment);
        return fragment;
    }

    public SettingsFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            log.debug("visible");
            if(viewCreated){
            }
        } else {
            log.debug("invisible");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");
        viewCreated = true;
        // Preferences must be loaded before anything below reads gateway details or the handler
        // uses them.
        prefs = Statics.getPrefs(getActivity());
        hostTextField = (EditText) view.findViewById(R.id.gatewayHostTextField);
        hostTextField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The null check is needed because setText below fires this listener before
                // testConnBtn has been looked up.
                if(testConnBtn != null){
                    testConnBtn.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
        // Prefills the field only when stored gateway details exist, so a first run starts with an
        // empty field and hidden test and reload buttons.
        if (Statics.hasGatewayDetails(prefs)) {
            hostTextField.setText(String.format("%s:%s", Statics.getPrefsGatewayHost(prefs), Statics.getPrefsGatewayPort(prefs)));
        }
        discoverBtn = (Button) view.findViewById(R.id.discoverButton);
        discoverBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                log.debug("discover on click.");

                // here we set up a new thread and the action listener should handle the result of
                // the discovery action
                serviceDiscovered = false;
                discoverAlertDisplayed = false;
                // Indeterminate and not cancelable, so the user waits until a handler message
                // dismisses it.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_gw_discover_action), true, false);
                // Newer SDKs use the NSD-based discoverer; its callbacks are mapped onto this
                // fragment's ServiceDiscoveryDelegate methods with a null discoverer, so both
                // paths share the same storing and fallback logic.
                if(Build.VERSION.SDK_INT > 14){
                    new NsdDiscoverer(getActivity()){
                        @Override
                        protected void onServiceDiscoveryStopped() {
                            log.debug("Service discovery stopped!");
                            serviceDiscoveryStopped(null);
                        }
                        @Override
                        protected void onServiceDiscoverError(String errMsg) {
                            log.error(errMsg);
                            // An NSD error is handled like a stop, which means the DNS fallback
                            // still runs.
                            serviceDiscoveryStopped(null);
                        }
                        @Override
                        protected void onServiceDiscovered(String serviceName, String domainName, String serviceHost, int servicePort) {
                            log.debug("Service discovered!");
                            // The service type is passed in the serviceName slot, and the
                            // discovered name, domain, host and port follow it.
                            serviceDiscovered(null, getSERVICE_TYPE(), serviceName, domainName, serviceHost, servicePort);
                        }
                    }.startDiscover();
                } else{
                    final SettingsFragment me = SettingsFragment.this;
                    new Thread(new Runnable() {


                        public void run() {
                            try{
                                // this call will block until the serviceDiscovered or serviceDiscoveryStopped handler is called
                                setUpMulticastProcessing();
                                new ServiceDiscovery(me).discover(6000, InetAddress.getByName(retrieveDeviceWiFiIpAddress()), getMobileGatewayServiceName());
                                log.debug("returned from discover call");
                            }
                            catch(ServiceDiscoveryException e){
                                log.error(e.getMessage(), e);
                                stopMulticastProcessing();
                                Message msg = new Message();
                                msg.arg2 = actionDiscover;
                                msg.arg1 = Statics.ERROR;
                                msg.obj = e.getMessage();
                                actionFinishedHandler.sendMessage(msg);
                            } catch (UnknownHostException e) {
                                log.error(e.getMessage(), e);
                                stopMulticastProcessing();
                                Message msg = new Message();
                                msg.arg2 = actionDiscover;
                                msg.arg1 = Statics.ERROR;
                                msg.obj = e.getMessage();
                                actionFinishedHandler.sendMessage(msg);
                            } 
                        }
                    }).start();                    
                }
            }
        });
        quickIdBtn = (Button) view.findViewById(R.id.quickIdButton);
        quickIdBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                log.debug("quickid on click.");

                // Filled by the text-field dialog helper and read only when OK is clicked.
                final StringBuffer quickIdInput = new StringBuffer();
                AlertHelper.newTextFieldAlertDialog(getActivity(), getString(R.string.button_quickid_title),
                        getString(R.string.dialog_quickid_title), getString(R.string.misc_ok), getString(R.string.misc_cancel), quickIdInput,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // An empty entry does nothing: no dialog and no request.
                                if (quickIdInput.length() > 0) {
                                    progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_quickid_retrieve_action), true, false);

                                    new Thread(new Runnable() {

                                        public void run() {
                                            Message msg = new Message();
                                            msg.arg2 = actionQuickId;
                                            try {
                                                // Network call made off the main thread; the result
                                                // decides between storing and reporting its error
                                                // text.
                                                XmlCloudApiResult apiResult = CloudApiClientFactory.newClient().getQuickId(quickIdInput.toString());

                                                if(apiResult.isSuccess()){
                                                    msg.arg1 = Statics.SUCCESS;
                                                    msg.obj = apiResult.toString();
                                                    ResourceManager rm = ResourceManagerFactory.get();
                                                    // Stores the result and its image, then syncs into
                                                    // shared preferences, so the handler and later
                                                    // client creation see the new gateway details.
                                                    rm.storeQuickIdResult(apiResult);
                                                    rm.storeQuickIdImageFromResult(apiResult);
                                                    rm.syncWithSharedPrefs();
                                                } else{
                                                    msg.arg1 = Statics.ERROR;
                                                    msg.obj = apiResult.getErrorMessage();
                                                }

                                            } catch (Exception e) {
                                                log.error(e.getMessage(), e);
                                                msg.arg1 = Statics.ERROR;
                                                msg.obj = e.getMessage();
                                            } finally {
                                                // Posted in finally so the progress dialog is
                                                // dismissed even when an unexpected exception
                                                // escapes the API call.
                                                actionFinishedHandler.sendMessage(msg);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }).show();

            }
        });
        testConnBtn = (Button) view.findViewById(R.id.testConnectionButton);
        testConnBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                log.debug("test on click.");

                // parse host and port
                Pair<String, Integer> data = parseGatewayConnect(hostTextField.getText().toString());
                final String gwHost = data.first;
                final int gwPort = data.second;
                final String apiKey = Statics.getPrefsApiKey(prefs);

                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_gw_test_action), true, false);

                new Thread(new Runnable() {

                    public void run() {
                        Message msg = new Message();
                        msg.arg2 = actionTest;
                        try {
                            // try to retrieve manager api
                            log.debug("Creating gw client...");
                            // Built directly from the field's values rather than from preferences,
                            // so an unsaved address can be tried; only the client version is
                            // overridden, using the factory's value.
                            IGatewayClient client = new GatewayClient(gwHost, gwPort, true, true, apiKey){
                                @Override
                                public String getClientVersion() {
                                    return GatewayClientFactory.CLIENT_VERSION;
                                }
                            };

                            log.debug("Calling gw api method to check connectivity...");
                            // Used as a connectivity probe: any return without an exception counts
                            // as success, and its return value is ignored.
                            client.releaseConfiguration2();
                            log.debug("success!");
                            msg.arg1 = Statics.SUCCESS;                              
                            // if no exception occurs, so a successful message is  send back
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                            msg.arg1 = Statics.ERROR;
                            // I/O failures are reported with a fixed resource string instead of
                            // the raw exception text; every other exception falls through to its
                            // own message.
                            msg.obj = getString(R.string.alert_gw_test_parse_error);
                        } catch (Exception e){
                            log.error(e.getMessage(), e);
                            msg.arg1 = Statics.ERROR;
                            msg.obj = e.getMessage();
                        }
                        finally {
                            actionFinishedHandler.sendMessage(msg);
                        }
                    }
                }).start();

            }
        });
        saveBtn = (Button) view.findViewById(R.id.saveButton);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                log.debug("save on click.");

                Pair<String, Integer> data = parseGatewayConnect(hostTextField.getText().toString());
                String host = data.first;
                int port = data.second;

                // store gateway data
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(Statics.PREFS_GATEWAY_HOST, host);
                editor.putInt(Statics.PREFS_GATEWAY_PORT, port);
                // apply writes asynchronously but updates the in-memory preferences at once, so
                // the server-config request started below already reads the new host and port.
                editor.apply();

                Toast t = Toast.makeText(getActivity(), getString(R.string.info_gw_save_ok), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.TOP, t.getXOffset(), t.getYOffset());
                t.show();
                retrieveServerConfig();
            }
        });
        reloadConfigBtn = (Button) view.findViewById(R.id.reloadServerConfigButton);
        reloadConfigBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                log.debug("reload sc on click.");

                retrieveServerConfig();
            }
        });
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ************************ D I S C O V E R Y ************************

    private String retrieveDeviceWiFiIpAddress(){
        // Uses the application context so the system service is not tied to the activity.
        WifiManager wifiMgr = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // Turns the integer from WifiInfo into dotted IPv4 text, which discover resolves back into
        // an InetAddress; an address of 0 formats as 0.0.0.0.
        String ipString = Formatter.formatIpAddress(ip);
        log.debug("Device IP: " + ipString);
        return ipString;
    }

    /**
     * This method is the prerequisite to service discovery. The multicast lock needs to be 
     * acquired so that this device is able to receive multicast packets - switching off 
     * multicast packet filtering.
     * 
     * When the discovery has been finished the {@link #stopMulticastProcessing()} method 
     * needs to be called so that multicast packets can be filtered again.
     */
    WifiManager.MulticastLock lock;
    private void setUpMulticastProcessing() {
        // if multicast processing cannot be enabled, an alert is shown and discovery is disabled
        try{
            // as multicast packets are filtered normally on android, we need to switch this off
            log.debug("switching on multicast package processing...");
            WifiManager wifiMgr = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            lock = wifiMgr.createMulticastLock("EOPMobgGWLock");
            // Reference counted, so each acquire must be matched by exactly one release;
            // stopMulticastProcessing does that once and clears the field.
            lock.setReferenceCounted(true);
            lock.acquire();
            this.discoverBtn.setEnabled(true);
        }catch(Throwable t){
            log.error("Error while enabling multicast packet processing!");
            log.error(t.getMessage());
            AlertHelper.newAlertDialog(getActivity(), "", getString(R.string.info_discovery_not_possible), getString(R.string.misc_ok)).show();
            // Disabling the button stops further attempts after the lock could not be acquired.
            this.discoverBtn.setEnabled(false);   
        }
    }
    /**
     * This method should be called after a discovery has been finished - with success or without (timeout)
     */
    private void stopMulticastProcessing() {
        // The null check and clearing make this safe to call several times and on the NSD path,
        // where no lock is ever acquired, since the exception, found and stopped paths each call
        // it.
        if(this.lock != null){
            this.lock.release();
            this.lock = null;
        }
    }

    // ************************ P R I V A T E   M E T H O D S ************************
    private Pair<String, Integer> parseGatewayConnect(String data){
        // Examples: "gw.local:8080" gives (gw.local, 8080); "gw.local" gives port 9444;
        // "gw.local:abc" logs and keeps 9444; "" splits to one empty part and gives host ""; parts
        // after a second colon are ignored.
        String[] split = data.split(":");
        String host = "";
        int port = 9444;
        if(split.length > 0){
            host = split[0];
        }
        if(split.length > 1){
            try{
                port = Integer.parseInt(split[1]);
            }catch(NumberFormatException e){
                log.error(e.getMessage());
                // keep the default port
            }
        }
        return Pair.create(host, port);
    }
    private void retrieveServerConfig(){
        log.debug("");
        // Started after save and by the reload button; the worker builds its client from
        // preferences, so it always uses the saved gateway, not the text in the field.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_retrieving_settings), true, false);

        new Thread(new Runnable() {
            public void run() {
                Message msg = new Message();
                msg.arg2 = actionServerConfig;
                try {
                    // call API to check server configuration
                    log.debug("calling getServerConfig...");
                    IGatewayClient manApi = GatewayClientFactory.gwClientFromPrefs(prefs);
                    XmlResultServerConfig serverSettingsResult = manApi.getServerConfig();
                    log.debug("calling getServerConfig...done");
                    
                    // An error result from the server is reported with its own message, and the
                    // stored configuration stays unchanged.
                    if (serverSettingsResult.isError()) {
                        log.error("Got error from api call: " + serverSettingsResult.getErrorMessage());
                        msg.arg1 = Statics.ERROR;
                        msg.obj = serverSettingsResult.getErrorMessage();
                    } else {
                        log.debug("Api call success.");
                        log.debug("settings: " + serverSettingsResult.getResultString());
                        msg.arg1 = Statics.SUCCESS;
                        // Stored in the Settings singleton before the handler fires the change
                        // event, so listeners reading it in updateUI see the new configuration.
                        Settings.get().setServerConfig(serverSettingsResult);
                        
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    msg.arg1 = Statics.ERROR;
                    msg.obj = e.getMessage();
                } finally {
                    actionFinishedHandler.sendMessage(msg);
                }
            }
        }).start();
    }
    private void updateUI(){
        // update visibility of UI controls
        try{
            // The quick-id button needs both the feature switch and the server-config flag; if
            // reading the config throws, the remaining visibility updates are skipped and only the
            // alert appears.
            boolean showQuickIdBtn = WelneTraFactory.get().isQuickIdEnabled() && Settings.get().getServerConfig().isMobileShowQuickId();
            quickIdBtn.setVisibility(showQuickIdBtn ? View.VISIBLE : View.INVISIBLE);
            // INVISIBLE keeps the layout space; test and reload need a non-empty field, while save
            // is always hidden until a test succeeds.
            testConnBtn.setVisibility(hostTextField.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
            saveBtn.setVisibility(View.INVISIBLE);
            reloadConfigBtn.setVisibility(hostTextField.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
        }catch(XmlResultParseException e){
            AlertHelper.newAlertDialog(getActivity(), "", getString(R.string.alert_internal_error), getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }
    // ************************ I S E R V E R C H A N G E D L I S T E N E R ************************
    public void onServerConfigChanged() {
        // Called through EventHandler after a server configuration is stored, so the quick-id
        // button follows the new flag.
        log.debug("Server config changed!");
        updateUI();
    }
    // ************************ S E R V I C E D I S C O V E R Y D E L E G A T E ************************
    public void serviceDiscovered(ServiceDiscovery discoverer, String serviceName, String instanceName,
            String domainName, String hostName, int port) {
        log.debug("Service discovered: " + serviceName + ", " + instanceName + ", " + domainName + ", " + hostName + ", " +port);
        // first we need to stop multicast processing again for normal processing
        this.serviceDiscovered = true;
        stopMulticastProcessing();
        
        // store discovered gateway details
        log.debug("Storing new gateway details in prefs...");
        // Stores only the host and port; the handler later reads them back to refill the text
        // field.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Statics.PREFS_GATEWAY_HOST, hostName);
        editor.putInt(Statics.PREFS_GATEWAY_PORT, port);
        editor.apply();
        
        
        Message msg = new Message();
        msg.arg2 = actionDiscover;
        msg.arg1 = Statics.SUCCESS;
        this.actionFinishedHandler.sendMessage(msg);
    }

    public void serviceDiscoveryStopped(ServiceDiscovery discoverer) {
        log.debug("Service discovery stopped");
        stopMulticastProcessing();
        
        // Reached when multicast or NSD discovery ends without a result, so a DNS-based lookup is
        // tried before reporting failure.
        new DnsDiscoverer(){

            public void serviceDiscovered(String hostname, int port) {
                log.debug("Service discovered: " + hostname + ", " +port);
                // The fallback mirrors serviceDiscovered: set the flag, store host and port, post
                // SUCCESS.
                serviceDiscovered = true;
                // store discovered gateway details
                log.debug("Storing new gateway details in prefs...");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(Statics.PREFS_GATEWAY_HOST, hostname);
                editor.putInt(Statics.PREFS_GATEWAY_PORT, port);
                editor.apply();
                
                
                Message msg = new Message();
                msg.arg2 = actionDiscover;
                msg.arg1 = Statics.SUCCESS;
                actionFinishedHandler.sendMessage(msg);
            }

            public void serviceNotDiscovered() {
                log.debug("Service not discovered!");
                Message msg = new Message();
                msg.arg2 = actionDiscover;
                msg.arg1 = Statics.ERROR;
                // A failed fallback goes through the handler's error branch, so the not-found text
                // appears as an ordinary result alert.
                msg.obj = getString(R.string.info_gw_discover_nok);
                actionFinishedHandler.sendMessage(msg);
            }
            
        }.discover();
    }
    // ************************ P R O T E C T E D   M E T H O D S ************************
    protected String getMobileGatewayServiceName(){
        // The name looked up by the multicast ServiceDiscovery path; a subclass can override it.
        return WelneTraFactory.get().getBonjourServiceName();
    }

}
