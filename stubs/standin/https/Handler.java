// Stand-in routing for https URLs (no host outside this machine can be reached): with
// -Djava.protocol.handler.pkgs=standin, https://HOST/PATH?QUERY is fetched from the web stand-in at
// -Dstandin.web=ADDRESS:PORT as http://ADDRESS:PORT/HOST/PATH?QUERY.
package standin.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http://" + System.getProperty("standin.web") + "/" + url.getHost() + url.getFile()).openConnection();
    }
}
