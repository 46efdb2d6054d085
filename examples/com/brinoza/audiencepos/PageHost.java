/*
 * Hosts Cordova plugins without a browser. The constructor parses plugin.xml from the working
 * directory and stands in a proxy CordovaWebView that records each sendPluginResult into received.
 * It then starts a PluginManager on an activity built by Robolectric. exec plays the page's
 * cordova.exec, giving each call a fresh callback id, and results appear in received in the order
 * the plugins send them.
 */
package com.brinoza.audiencepos;

import android.app.Activity;
import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Cordova's host with the page's part played here: plugin.xml read by ConfigXmlParser, the plugins
 * created and called by PluginManager, and each PluginResult the page would receive kept in order.
 */
public class PageHost {
    /**
     * One line per result (callback id, status, message, keepCallback); callers read it by index
     * to pick up only new entries.
     */
    public final List<String> received = new ArrayList<>();
    public final PluginManager pluginManager;
    /**
     * Shared by all services, so ids stay unique within one host.
     */
    private int nextCallbackId = 1;

    public PageHost() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        // Only sendPluginResult and getPreferences have behaviour; every other page method does
        // nothing and returns null.
        CordovaWebView page = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        received.add(args[1] + " status=" + result.getStatus() + " message=" + result.getMessage()
                                + " keepCallback=" + result.getKeepCallback());
                    } else if (method.getName().equals("getPreferences")) {
                        return parser.getPreferences();
                    }
                    return null;
                });
        // CordovaInterfaceImpl needs an Activity, so one is built and taken through setup first;
        // pluginManager.init runs last, after the plugin entries from plugin.xml are handed over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pluginManager = new PluginManager(page, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
        pluginManager.init();
    }

    /** cordova.exec(success, error, service, action, args) from the page; returns the callback id. */
    public String exec(String service, String action, String jsonArgs) {
        // Example: the first exec for "Telpo" returns "Telpo1", and a following exec for "Sunmi"
        // returns "Sunmi2", because all services share one counter.
        String callbackId = service + nextCallbackId++;
        pluginManager.exec(service, action, callbackId, jsonArgs);
        return callbackId;
    }
}
