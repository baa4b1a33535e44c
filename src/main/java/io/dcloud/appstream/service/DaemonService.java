/*
 * Runs a small HTTP responder on localhost inside a sticky service so local clients can query the
 * app and launch stream apps. onCreate starts a background thread that picks a port, opens a
 * ServerSocket and handles one connection at a time. Each request's first read is parsed for the
 * path between the first two spaces, split on "&", and dispatched on its action: start calls
 * startApp, info returns buildInfo's JSON, and close stops the loop. Replies go through
 * sendResponse, which writes fixed headers and a body. The running flag and serverSocket are
 * shared between that thread, stopServer and onDestroy.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.AppActivityMgr;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaemonService extends Service {

    final private static String logTag = DaemonService.class.getSimpleName();
    /**
     * Two-byte terminator written after each header line and once more to end the header block.
     */
    private static final byte[] lineEnd = {13, 10};
    /**
     * Default port; choosePort may move it to one of the next two values before the socket opens.
     */
    int port = 13137;
    private ServerSocket serverSocket;
    /**
     * Loop condition for the listener thread; stopServer and onDestroy clear it.
     */
    private boolean running = true;

    @Override
    public void onCreate() {
        Log.d(logTag, "DaemonService onCreate ");
        startDaemon();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flags argument is replaced by Service.START_STICKY, and whatever the superclass
        // returns is the restart mode the system sees.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding yields no interface; clients talk to the service over the
        // socket.
        return null;
    }

    private void startDaemon() {
        running = true;
        listen();
    }

    /**
     * Returns the text between the first and second space, e.g. "GET /?action=info HTTP/1.1" gives
     * "/?action=info"; with fewer than two spaces it returns null.
     */
    private String extractPath(String route) {
        int start = route.indexOf(' ');
        if (start != -1) {
            int end = route.indexOf(' ', start + 1);
            if (end > start) {
                return route.substring(start + 1, end);
            }
        }
        return null;
    }

    private void listen() {
        new Thread() {
            public void run() {
                // Chosen once per thread before the socket exists; later re-creations of the
                // socket reuse the same port.
                choosePort();
                while (running) {
                    try {
                        if (serverSocket == null) {
                            // Created on first use and again after an error nulls it, with a
                            // backlog of 50 and bound to the localhost address.
                            serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
                        }
                        // Blocks until a client connects; each request is handled fully before the
                        // next accept.
                        Socket socket = serverSocket.accept();
                        StringBuffer sb = new StringBuffer(2048);
                        byte[] buffer = new byte[2048];
                        int len = -1;
                        // Only one read of up to 2048 bytes is parsed, and each byte is cast to
                        // char. If the read throws, len stays -1 and nothing is appended.
                        try {
                            len = socket.getInputStream().read(buffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        for (int i = 0; i < len; i++) {
                            sb.append((char) buffer[i]);
                        }
                        String queryMsg = sb.toString();
                        String route = extractPath(queryMsg);
                        if (TextUtils.isEmpty(route)) {
                            socket.close();
                            continue;
                        }

                        // E.g. "/?action=start&appid=abc&extras=x&launcher=y" splits into four
                        // groups; groups after the appid are joined again with "&", so startApp
                        // receives "extras=x&launcher=y".
                        String[] routeGroup = route.split("&");
                        if (routeGroup == null || route.length() <= 0) {
                            socket.close();
                            continue;
                        }
                        String argument = routeGroup[0];
                        // The action is whatever follows "action=" in the first group; the order
                        // of groups matters, so appid must come second.
                        String action = getAction(argument);
                        Log.d(logTag, "DaemonService action= " + action);
                        if ("start".equalsIgnoreCase(action)) {
                            String appId=routeGroup.length>1?getAppId(routeGroup[1]):"";
                            StringBuffer extras = new StringBuffer("");
                            if (routeGroup.length > 2) {
                                for (int i = 2; i < routeGroup.length; i++) {
                                    extras.append(routeGroup[i]);
                                    if (i != routeGroup.length - 1) {
                                        extras.append("&");
                                    }
                                }
                            }
                            // The reply is sent and the socket closed before the app is launched;
                            // a missing appid gets ret 1 and no launch.
                            if (TextUtils.isEmpty(appId)) {
                                sendResponse(socket, String.format("{\"ret\":\"%s\",\"des\":\"%s\"}", "1", "no appid"));
                            } else {
                                sendResponse(socket, String.format("{\"ret\":\"%s\",\"des\":\"%s\"}", "0", "OK"));
                                // 启动流应用，extras 有多个参数时用 "&" 分割，例如：1=1&2=2&3=3
                                startApp(appId, "", extras.toString());
                            }
                        }  else if ("info".equalsIgnoreCase(action)) {
                            sendResponse(socket, buildInfo());
                        } else if ("close".equalsIgnoreCase(action)) {
                            // Clears running and closes the listening socket, then replies on the
                            // socket already accepted, so the loop ends after this request.
                            stopServer();
                            sendResponse(socket, String.format("{\"ret\":\"%s\",\"des\":\"%s\"}", "0", "OK"));
                        }
                        // An unrecognised action gets no reply, only this close; closing a socket
                        // that sendResponse already closed has no effect.
                        socket.close();
                    } catch (final Exception e) {
                        // Closes and nulls the server socket so the next pass rebinds it; after
                        // stopServer, accept fails here too, and since running is false the loop
                        // exits.
                        e.printStackTrace();
                        if (serverSocket != null) {
                            try {
                                serverSocket.close();
                                serverSocket = null;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                    }
                }
            }
        }.start();
    }

    private void choosePort() {
        // Probes 13137, then 13138, then 13139 by trying to connect; if all three accept a
        // connection, it falls back to 13137.
        if (isPortInUse(13137)) {
            port = 13138;
            if (isPortInUse(13138))//端口号13138被占用
            {
                port = 13139;
                if (isPortInUse(13139)) {
                    port = 13137;
                }
            }
        }
    }

    private String getAction(String sValue) {
        return extractValue(sValue, "action=");
    }

    private String getAppId(String sValue) {
        return extractValue(sValue, "appid=");
    }

    /**
     * Returns the text after the first occurrence of key up to the end of value, or empty if
     * either is empty or key is absent; e.g. ("/?action=info", "action=") gives "info".
     */
    private String extractValue(String value, String key) {
        String res;
        if (TextUtils.isEmpty(key)) {
            res = "";
        } else if (TextUtils.isEmpty(value)) {
            res = "";
        } else {
            if (value.contains(key)) {
                res = value.substring(value.indexOf(key) + key.length());
            } else {
                res = "";
            }
        }
        return res;
    }

    private void sendResponse(Socket socket, String message) {
        // Write errors are printed and swallowed; the explicit close runs only if writeBody
        // succeeds.
        if (socket != null) {
            try {
                writeBody(socket, message);
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void writeBody(Socket socket, String body) throws IOException {
        // Encodes the body as UTF-8 first so that Content-Length counts bytes rather than
        // characters. Closing the socket's output stream also closes the socket.
        byte[] bytes = body.getBytes("UTF-8");
        writeHeaders(bytes.length, socket.getOutputStream());
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
        socket.getOutputStream().close();
    }

    private void writeHeaders(long size, OutputStream os) throws IOException {
        // Always status 200, with headers allowing any origin and any request headers; the extra
        // terminator after Content-Length ends the header block.
        writeLine(os, "HTTP/1.1 200 OK");
        writeLine(os, "Content-Type: application/x-www-form-urlencoded");
        writeLine(os, "Access-Control-Allow-Origin: *");
        writeLine(os, "Access-Control-Allow-Headers: *");
        writeLine(os, "Content-Length: " + size);
        os.write(lineEnd);
        os.flush();
    }

    void writeLine(OutputStream os, String line) throws IOException {
        writeBytes(os, line);
        os.write(lineEnd);
    }

    private void writeBytes(OutputStream os, String line) throws IOException {
        // Uses the platform default charset; the header text written here is ASCII.
        os.write(line.getBytes());
    }

    public boolean isPortInUse(int port) {
        // Any failure other than a refused connection, such as failing to resolve localhost,
        // counts as in use.
        try {
            return isPortOpen("localhost", port);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isPortOpen(final String ip, final int port) throws
            UnknownHostException {
        // A port counts as open when a TCP connection to it succeeds; the test connection is
        // closed at once.
        boolean connected = false;
        InetAddress address = InetAddress.getByName(ip);
        try {
            Socket socket = new Socket(address, port);
            connected = true;
            socket.close();
        } catch (IOException e) {
        }
        return connected;
    }

    private void stopServer() {
        // Called from the listener thread on the close action; closing the socket makes a pending
        // accept throw.
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the loop and closes the socket so the listener thread can leave its accept and
        // exit.
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    public String buildInfo() {
        // Builds {"ret":0,"ver":...,"pname":...,"vb":...,"active":{...},"unactive":[...]}. active
        // holds the last-run app id or is empty, and unactive lists running ids from
        // AppActivityMgr other than the last-run one. Missing package info leaves ver empty.
        JSONObject obj = new JSONObject();
        try {
            obj.put("ret", 0);
            String versionName = "";
            try {
                PackageInfo packageInfo = getApplicationContext().getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            obj.put("ver", versionName);
            obj.put("pname", getApplicationContext().getPackageName());
            obj.put("vb", BaseInfo.sBaseVersion);
            JSONObject activeObj = new JSONObject();
            if (!TextUtils.isEmpty(BaseInfo.sLastRunApp)) {
                activeObj.put("appid", BaseInfo.sLastRunApp);
            }
            obj.put("active", activeObj);

            JSONArray unactiveObj = new JSONArray();
            HashSet<String> runningId = AppActivityMgr.getInstance(getBaseContext()).getRunningAppId();
            if (runningId != null) {
                Iterator<String> it = runningId.iterator();
                while (it.hasNext()) {
                    String appid = it.next();
                    if (!appid.equals(BaseInfo.sLastRunApp)) {
                        JSONObject obj2 = new JSONObject();
                        obj2.put("appid", appid);
                        unactiveObj.put(obj2);
                    }
                }
            }
            obj.put("unactive", unactiveObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public void startApp(String appid, String title, String extras) {
        // Launches the stream app in a new task; an empty appid returns without doing anything.
        // The socket path always passes an empty title.
        if (TextUtils.isEmpty(appid)) {
            return;
        }
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("__name__", title);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When the helper check in BaseInfo returns true, the intent targets a list activity in
        // another package; otherwise it targets this package's StreamAppMainActivity.
        if (BaseInfo.isForQihooHelper(getApplicationContext())) {
            intent.setClassName("com.qihoo.appstore", "io.dcloud.appstream.StreamAppListFakeActivity");
        } else {
            intent.setClassName(getApplicationContext().getPackageName(), "io.dcloud.appstream.StreamAppMainActivity");
        }
        String startFrom = "scheme";
        if (!TextUtils.isEmpty(extras)) {
            // Each pair is split at its first "=", so values may contain "="; pairs with no value
            // or an empty value are skipped. Keys match case-insensitively: __sc accepts only
            // none, auto or force, __am is true only for "t", __adurl is URL-decoded into the
            // first web URL, and launcher replaces the default origin "scheme".
            String[] pairs = extras.split("&");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length >= 2 && keyValue[1].length() > 0) {
                    String eKey = keyValue[0];
                    String value = keyValue[1];
                    if (eKey.equalsIgnoreCase("extras")) {
                        intent.putExtra("__extras__", value);
                    } else if (eKey.equalsIgnoreCase("__sc")) {
                        if (TextUtils.equals("none", value)) {
                            intent.putExtra("__sc", "none");
                        } else if (TextUtils.equals("auto", value)) {
                            intent.putExtra("__sc", "auto");
                        } else if (TextUtils.equals("force", value)) {
                            intent.putExtra("__sc", "force");
                        }
                    } else if (eKey.equalsIgnoreCase("__am")) {
                        intent.putExtra("__am", TextUtils.equals(value, "t"));
                    } else if (eKey.equalsIgnoreCase("__adurl")) {
                        try {
                            intent.putExtra("__first_web_url__", URLDecoder.decode(value, "UTF-8"));
                            intent.putExtra("__start_first_web__", true);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (eKey.equalsIgnoreCase("launcher")) {
                        startFrom = value;
                    }
                }
            }
        }

        intent.putExtra("__launcher__", startFrom);
        intent.putExtra("appid", appid);
        getApplicationContext().startActivity(intent);
    }

}
