import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the data server downloads.example: serves the files of a folder as
 * /download/dat_files/<name> over HTTPS on 127.0.0.1:443 with their Content-Length, then those of
 * its chunked/ subfolder without one, and 404 for the rest. Arguments: the folder, and a PKCS12 key
 * store (password "changeit").
 */
public class DataServer {

  public static void main(String[] args) throws Exception {
    final File dir = new File(args[0]);
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(args[1]), password);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/download/dat_files/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String name = path.substring(path.lastIndexOf('/') + 1);
      File file = new File(dir, name);
      long length = file.length();
      if (!file.isFile()) {
        file = new File(dir, "chunked/" + name);
        length = 0;
      }
      if (file.isFile()) {
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
          Files.copy(file.toPath(), out);
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
    System.out.println("DataServer: serving " + dir + " on https://downloads.example/download/dat_files/");
  }
}
