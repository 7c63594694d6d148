// Stand-in for the IMEI check service, to try the app on this machine: java stubs/ImeiServer.java 8080
// (from the project's root). GET /osiptel/<imei> answers {"success":true,"operador":…,"fecha":…} for an
// IMEI listed in stubs/reportados.txt (lines imei;operador;fecha) and {"success":false} for any other.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ImeiServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/osiptel/", exchange -> {
            String imei = exchange.getRequestURI().getPath().substring("/osiptel/".length());
            String body = "{\"success\":false}";
            for (String line : Files.readAllLines(Path.of("stubs/reportados.txt"))) {
                String[] field = line.split(";");
                if (field[0].equals(imei)) {
                    body = "{\"success\":true,\"operador\":\"" + field[1] + "\",\"fecha\":\"" + field[2] + "\"}";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }
}
