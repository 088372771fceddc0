package tokenserver;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the store's token endpoint, https://www.zentrostore.example/fcm_token_save.php,
 * which can't be had here. The JVM reaches it as its HTTPS proxy (https.proxyHost, https.proxyPort):
 * it answers each CONNECT itself, speaks TLS as www.zentrostore.example with the key in
 * stubs/tokenserver/server.p12 (the JVM trusts it through stubs/tokenserver/truststore.p12),
 * answers each POST with 200 and keeps the token of its form. Run by hand, it prints each token:
 * java -cp target/classes tokenserver.TokenServer [port]
 */
public class TokenServer implements Closeable {
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length:\\s*(\\d+)");

  public final BlockingQueue<String> tokens = new LinkedBlockingQueue<>();
  private final SSLSocketFactory tls;
  private final ServerSocket server;

  public TokenServer(int port) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/tokenserver/server.p12")) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    tls = context.getSocketFactory();
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(this::serve, "token-server");
    thread.setDaemon(true);
    thread.start();
  }

  public int port() {
    return server.getLocalPort();
  }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket plain = server.accept()) {
        readHead(plain.getInputStream()); // CONNECT www.zentrostore.example:443
        plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, null, plain.getPort(), false)) {
          secure.setUseClientMode(false);
          InputStream in = secure.getInputStream();
          Matcher length = CONTENT_LENGTH.matcher(readHead(in));
          String form = new String(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0), StandardCharsets.UTF_8);
          for (String field : form.split("&")) {
            if (field.startsWith("token=")) tokens.add(URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8));
          }
          OutputStream out = secure.getOutputStream();
          out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          out.flush();
        }
      } catch (IOException e) {
        if (!server.isClosed()) System.err.println("token server: " + e);
      }
    }
  }

  /** Reads byte by byte up to the blank line, so that nothing after the head is taken. */
  private static String readHead(InputStream in) throws IOException {
    StringBuilder head = new StringBuilder();
    int c;
    while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) head.append((char) c);
    return head.toString();
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  public static void main(String[] args) throws Exception {
    TokenServer server = new TokenServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    System.out.println("Token server on 127.0.0.1:" + server.port());
    while (true) System.out.println("token: " + server.tokens.take());
  }
}
