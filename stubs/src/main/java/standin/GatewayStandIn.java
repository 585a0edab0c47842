// Stand-in for the payment gateway's servers, which can't be had here: an HTTP server and the TCP push
// server on 127.0.0.1, answering from what they receive. Used by the example and the tests; the merchant
// app's meta-data payu_web_service_url and payu_post_url point at url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewayStandIn {

    /** Each known merchant key with its UPI address; an empty address leaves merchantVpa out of make_payment. */
    public final Map<String, String> merchantVpa = new ConcurrentHashMap<>();
    /** "0" has the screens verify through the push server, anything else over HTTP. */
    public volatile String upiPushDisabled = "1";
    public volatile String allowedCardNetworks = "VISA,MAST";
    /** Every request, as "path body". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The push server's answer for each txn id issued by make_payment: success until settled otherwise. */
    private final Map<String, String> txnStatus = new ConcurrentHashMap<>();
    private final Map<String, String> txnReference = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ServerSocket pushServer;

    public GatewayStandIn(String... merchantKeys) throws IOException {
        for (String key : merchantKeys) {
            merchantVpa.put(key, key.toLowerCase() + "@upi");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        pushServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread push = new Thread(this::acceptPush);
        push.setDaemon(true);
        push.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bank's answer for a txn, as the push server will tell it ("success", "failure", "cancelled"). */
    public void settle(String txnId, String status) {
        txnStatus.put(txnId, status);
    }

    /** Closes the push server, so the push verification can't connect. */
    public void closePush() throws IOException {
        pushServer.close();
    }

    public void stop() throws IOException {
        server.stop(0);
        pushServer.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        received.add(path + " " + body);
        Map<String, String> form = parseForm(body);
        String answer;
        if (path.equals("/merchant/postservice.php")) {
            answer = "payment_related_details_for_mobile_sdk".equals(form.get("command")) && merchantVpa.containsKey(form.get("key"))
                    ? "{\"ibiboCodes\":{\"upi\":{\"TEZ\":{\"title\":\"Google Pay\"}}}}" : "{\"ibiboCodes\":{\"upi\":{}}}";
        } else if (path.equals("/_payment")) {
            answer = makePayment(form);
        } else if (path.startsWith("/return/")) {
            answer = verify(form);
        } else {
            answer = "Not found";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String makePayment(Map<String, String> form) {
        String txnId = form.get("txnid");
        if (!"2".equals(form.get("txn_s2s_flow"))) {
            return "<html><body><h1>Payment " + txnId + "</h1></body></html>";
        }
        if (txnId == null || txnId.isEmpty()) {
            return "Bad request: txnid is missing";
        }
        String vpa = merchantVpa.get(form.get("key"));
        if (vpa == null || form.get("amount") == null || form.get("amount").isEmpty()) {
            return "{\"status\":0,\"msg\":\"Invalid merchant key or amount\"}";
        }
        String referenceId = "REF" + txnId;
        txnReference.put(txnId, referenceId);
        txnStatus.putIfAbsent(txnId, "success");
        StringBuilder json = new StringBuilder("{\"status\":1");
        json.append(",\"returnUrl\":\"").append(url()).append("/return/").append(referenceId).append('"');
        if (!vpa.isEmpty()) {
            json.append(",\"merchantVpa\":\"").append(vpa).append('"');
        }
        json.append(",\"merchantName\":\"Merchant ").append(form.get("key")).append('"')
                .append(",\"referenceId\":\"").append(referenceId).append('"')
                .append(",\"amount\":\"").append(form.get("amount")).append('"')
                .append(",\"mcc\":\"5411\",\"cardSupported\":true")
                .append(",\"allowedCardNetworks\":\"").append(allowedCardNetworks).append('"')
                .append(",\"upiPushDisabled\":\"").append(upiPushDisabled).append('"')
                .append(",\"pushServiceUrl\":\"http://127.0.0.1:").append(pushServer.getLocalPort()).append('"')
                .append(",\"upiServicePollInterval\":\"2\",\"sdkUpiPushExpiry\":\"10\",\"sdkUpiVerificationInterval\":\"2\"}");
        return json.toString();
    }

    private String verify(Map<String, String> form) {
        if ("updateGpayStatus".equals(form.get("txnStatus"))) {
            return "{\"status\":\"acknowledged\"}";
        }
        String status = "finish".equals(form.get("action")) ? "success" : "failure";
        String result = "{\"result\":{\"status\":\"" + status + "\",\"failureReason\":\"" + form.get("failureReason") + "\"}}";
        return Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8));
    }

    private void acceptPush() {
        while (!pushServer.isClosed()) {
            try (Socket client = pushServer.accept()) {
                String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                String txnId = line == null ? "" : line.replaceAll(".*\"txnId\":\"([^\"]*)\".*", "$1");
                String answer = "{\"status\":\"" + txnStatus.getOrDefault(txnId, "failure") + "\",\"txnId\":\"" + txnId
                        + "\",\"referenceId\":\"" + txnReference.getOrDefault(txnId, "") + "\",\"txnRefunded\":false}\n";
                client.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // a closed server ends the loop; a dropped client is left alone
            }
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals).trim(), URLDecoder.decode(pair.substring(equals + 1).trim(), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
