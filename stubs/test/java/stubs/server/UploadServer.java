/*
 * Stand-in for the upload server (a server we can't have): a small working replacement that
 * answers the app's user check over HTTP and takes its record uploads over TCP, keeping each
 * record it receives as a file in a folder.
 *
 * Start: UploadServer <folder> <httpPort> <tcpPort> <3DES key> <loginName:password@orgCode>...
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadServer {

    /** User check answers. */
    static final int USER_OK = 0, USER_UNKNOWN = 1, USER_WRONG_PASSWORD = 2, USER_BAD_REQUEST = 3;
    /** Upload answers. */
    static final int UPLOAD_OK = 0, UPLOAD_BAD_MD5 = 1, UPLOAD_BAD_DATA = 2, UPLOAD_UNKNOWN_USER = 3, UPLOAD_UNKNOWN_ORG = 4;

    private final File folder;
    private final String key;
    /** loginName -> {password, orgCode} */
    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final HttpServer http;
    private final ServerSocket tcp;

    public UploadServer(File folder, InetAddress host, int httpPort, int tcpPort, String key, String... users) throws IOException {
        this.folder = folder;
        this.key = key;
        folder.mkdirs();
        for (String user : users) {
            String[] nameRest = user.split(":", 2);
            String[] passwordOrg = nameRest[1].split("@", 2);
            this.users.put(nameRest[0], passwordOrg);
        }
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", exchange -> {
            byte[] body = ("{\"result\":" + checkUser(exchange.getRequestURI().getRawQuery()) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(host, tcpPort));
    }

    public void start() {
        http.start();
        Thread accept = new Thread(() -> {
            while (!tcp.isClosed()) {
                try (Socket socket = tcp.accept()) {
                    byte[] answer = upload(new DataInputStream(socket.getInputStream())).toString().getBytes(StandardCharsets.UTF_8);
                    socket.getOutputStream().write(answer);
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    // a closed server socket ends the loop; a broken connection only that upload
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
    }

    /**
     * The query carries sid, the Base64 3DES of "password=..&loginName=..&orgCode=..", as sent.
     */
    int checkUser(String query) {
        String sid = null;
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("sid=")) {
                sid = part.substring(4);
            }
        }
        Map<String, String> login = new HashMap<String, String>();
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
            String clear = new String(cipher.doFinal(Base64.getMimeDecoder().decode(sid)), StandardCharsets.UTF_8);
            for (String pair : clear.split("&")) {
                String[] kv = pair.split("=", 2);
                login.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        } catch (Exception e) {
            return USER_BAD_REQUEST;
        }
        String[] user = users.get(login.get("loginName"));
        if (user == null) {
            return USER_UNKNOWN;
        }
        if (!user[0].equals(login.get("password"))) {
            return USER_WRONG_PASSWORD;
        }
        return user[1].equals(login.get("orgCode")) ? USER_OK : USER_BAD_REQUEST;
    }

    /**
     * Reads command, random number and length (4 bytes each, least significant first), the MD5 of
     * random number + key (32 hex characters) and the JSON, and stores the records it doesn't hold.
     */
    JSONObject upload(DataInputStream in) throws IOException {
        JSONArray added = new JSONArray();
        JSONArray exist = new JSONArray();
        JSONObject answer;
        try {
            answer = new JSONObject().put("listAddSuccess", added).put("listExist", exist);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        try {
            readIntLE(in);
            int random = readIntLE(in);
            byte[] md5 = new byte[32];
            in.readFully(md5);
            byte[] json = new byte[readIntLE(in)];
            in.readFully(json);
            if (!md5(random + key).equals(new String(md5, StandardCharsets.US_ASCII))) {
                return answer.put("resultCode", UPLOAD_BAD_MD5);
            }
            JSONObject data = new JSONObject(new String(json, StandardCharsets.UTF_8));
            String[] user = users.get(data.getString("loginName"));
            if (user == null) {
                return answer.put("resultCode", UPLOAD_UNKNOWN_USER);
            }
            if (!user[1].equals(data.getString("orgCode"))) {
                return answer.put("resultCode", UPLOAD_UNKNOWN_ORG);
            }
            JSONArray records = data.getJSONArray("listGrapherData");
            for (int i = 0; i < records.length(); i++) {
                JSONObject param = records.getJSONObject(i).getJSONObject("baseDeviceParam");
                String name = (param.getString("uuID") + "_" + param.getString("startTime")).replaceAll("[^A-Za-z0-9_-]", "") + ".json";
                File file = new File(folder, name);
                String recordId = String.valueOf(param.getInt("recordId"));
                if (file.exists()) {
                    exist.put(recordId);
                } else {
                    Files.write(file.toPath(), records.getJSONObject(i).toString().getBytes(StandardCharsets.UTF_8));
                    added.put(recordId);
                }
            }
            return answer.put("resultCode", UPLOAD_OK);
        } catch (Exception e) {
            try {
                return answer.put("resultCode", UPLOAD_BAD_DATA);
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        String[] users = new String[args.length - 4];
        System.arraycopy(args, 4, users, 0, users.length);
        UploadServer server = new UploadServer(new File(args[0]), InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], users);
        server.start();
        System.out.println("Upload server on 127.0.0.1: user check on port " + args[1] + ", uploads on port " + args[2]);
        Thread.currentThread().join();
    }
}
