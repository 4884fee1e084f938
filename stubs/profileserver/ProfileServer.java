/*
 * Stand-in for the REST profile server, which can't be had here: a small working replacement that
 * keeps the device descriptions it is given in memory and serves the calls of ProfilerWebService
 * on 127.0.0.1. The OAuth signature is not checked (sign-in is not rebuilt).
 */
package profileserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ProfileServer
{
   private static final String PATH = "/v1/rest/devicedescription";

   private final Gson gson = new Gson();
   private final Map<Long, JsonObject> devices = new TreeMap<>();
   private final HttpServer server;
   private long lastId;

   /**
    * Binds to 127.0.0.1 on the given port; 0 picks a free one.
    */
   public ProfileServer(int port) throws IOException
   {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext(PATH, this::handle);
   }

   public void start()
   {
      server.start();
   }

   public void stop()
   {
      server.stop(0);
   }

   public String getBaseUrl()
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/rest/";
   }

   private synchronized void handle(HttpExchange exchange) throws IOException
   {
      String method = exchange.getRequestMethod();
      String rest = exchange.getRequestURI().getPath().substring(PATH.length()).replaceAll("^/|/$", "");
      if (rest.isEmpty())
      {
         if ("GET".equals(method))
         {
            list(exchange, searchOf(exchange.getRequestURI().getRawQuery()));
         }
         else if ("POST".equals(method))
         {
            JsonObject device = readDevice(exchange);
            device.addProperty("id", ++lastId);
            devices.put(lastId, device);
            exchange.getResponseHeaders().set("Location", getBaseUrl() + "devicedescription/" + lastId);
            send(exchange, 201, null);
         }
         else
         {
            send(exchange, 405, null);
         }
         return;
      }
      Long id = rest.matches("\\d+") ? Long.valueOf(rest) : null;
      if (id == null || !devices.containsKey(id))
      {
         send(exchange, 404, null);
      }
      else if ("GET".equals(method))
      {
         send(exchange, 200, devices.get(id));
      }
      else if ("PUT".equals(method))
      {
         JsonObject device = readDevice(exchange);
         device.addProperty("id", id);
         devices.put(id, device);
         send(exchange, 200, null);
      }
      else if ("DELETE".equals(method))
      {
         devices.remove(id);
         send(exchange, 204, null);
      }
      else
      {
         send(exchange, 405, null);
      }
   }

   private void list(HttpExchange exchange, String search) throws IOException
   {
      JsonArray found = new JsonArray();
      for (JsonObject device : devices.values())
      {
         if (search == null || contains(device, "manufacturer", search) || contains(device, "name", search)
               || contains(device, "productName", search))
         {
            found.add(device);
         }
      }
      JsonObject list = new JsonObject();
      list.add("deviceDescription", found);
      send(exchange, 200, list);
   }

   private static String searchOf(String rawQuery)
   {
      if (rawQuery != null)
      {
         for (String parameter : rawQuery.split("&"))
         {
            if (parameter.startsWith("search="))
            {
               return URLDecoder.decode(parameter.substring(7), StandardCharsets.UTF_8);
            }
         }
      }
      return null;
   }

   private static boolean contains(JsonObject device, String field, String search)
   {
      JsonElement value = device.get(field);
      return value != null && value.isJsonPrimitive()
            && value.getAsString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
   }

   private JsonObject readDevice(HttpExchange exchange) throws IOException
   {
      try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
      {
         return gson.fromJson(reader, JsonObject.class);
      }
   }

   private void send(HttpExchange exchange, int status, JsonElement body) throws IOException
   {
      byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
      if (body != null)
      {
         exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      }
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(bytes);
      }
   }
}
