// Stand-in for the weather service, which can't be reached here: a small HTTP server that answers
// the app's two requests. GET /data/2.5/weather?q=CITY answers from the table in cities.tsv beside
// this file (city looked up without regard to case), or the service's "city not found"; GET
// /img/w/CODE answers the app's placeholder drawable for that icon code, or 404. The app reaches
// it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer
{
    private final HttpServer server;
    private final Map<String, String[]> cities = new HashMap<String, String[]>();
    private final File iconDir;

    /**
     * port 0 takes a free one; iconDir holds the app's drawables, named PREFIX_CODE.png.
     */
    public WeatherServer(int port, File iconDir) throws IOException
    {
        this.iconDir = iconDir;
        BufferedReader reader = new BufferedReader(new InputStreamReader(WeatherServer.class.getResourceAsStream("cities.tsv"), "UTF-8"));
        for (String line; (line = reader.readLine()) != null; )
        {
            if (!line.startsWith("#") && !line.trim().isEmpty())
            {
                String[] row = line.split("\t");
                cities.put(row[0].toLowerCase(), row);
            }
        }
        reader.close();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // A city that is unknown or missing still gets HTTP status 200 here, with "404"
                // only inside the body, whereas the public weather service answers with status
                // 404.
                answer(exchange, 200, "application/json", weather(query(exchange, "q")).getBytes("UTF-8"));
            }
        });
        server.createContext("/img/w/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                File icon = icon(path.substring(path.lastIndexOf('/') + 1));
                if (icon == null)
                    answer(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                else
                    answer(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
            }
        });
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private String weather(String city)
    {
        String[] row = city == null ? null : cities.get(city.toLowerCase());
        if (row == null)
            return "{\"cod\":\"404\",\"message\":\"city not found\"}";
        return "{\"weather\":[{\"description\":\"" + row[7] + "\",\"icon\":\"" + row[8] + "\"}],"
                + "\"main\":{\"temp\":" + row[2] + ",\"pressure\":" + row[3] + ",\"humidity\":" + row[4] + "},"
                + "\"wind\":{\"speed\":" + row[6] + "},\"clouds\":{\"all\":" + row[5] + "},"
                + "\"sys\":{\"country\":\"" + row[1] + "\",\"sunrise\":" + row[9] + ",\"sunset\":" + row[10] + "},"
                + "\"name\":\"" + row[0] + "\",\"cod\":200}";
    }

    private File icon(String code)
    {
        String[] names = iconDir.list();
        if (names == null)
            return null;
        Arrays.sort(names);
        for (String name : names)
        {
            if (name.endsWith("_" + code + ".png"))
                return new File(iconDir, name);
        }
        return null;
    }

    private static String query(HttpExchange exchange, String key) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                if (pair.startsWith(key + "="))
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    /**
     * Runs on its own: java -cp target/classes weatherservice.WeatherServer PORT [ICON_DIR]
     */
    public static void main(String[] args) throws IOException
    {
        WeatherServer server = new WeatherServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "src/main/res/drawable"));
        System.out.println("Weather stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
