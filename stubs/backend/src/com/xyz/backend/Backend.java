/*
 * 后端替身（back-end replacement）：代替真实的 Web 后端，是一个独立的小程序。
 * 用法：java com.xyz.backend.Backend <端口，0 为任选空闲端口> [data.json 路径]
 * 就绪后向标准输出打印一行 "listening on <端口>"。状态只保存在内存中，由 data.json 初始化。
 */
package com.xyz.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Unlike the real web backend it stands in for, which a phone app must reach over the network,
 * this server binds only to the loopback address, so only clients on the same machine can reach
 * it.
 */
public class Backend {

    /** 按路径计算回复；测试里的后端（src/test 下的 SettlingBackend）在此另加路由 */
    static BiFunction<String, Api.Req, JSONObject> routes = Api::route;

    public static void main(String[] args) {
        try {
            int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
            File data = new File(args.length > 1 ? args[1] : "stubs/backend/data.json");
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Api.load(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)),
                    server.getAddress().getPort());
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println("listening on " + server.getAddress().getPort());
            System.out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            if ("GET".equals(ex.getRequestMethod())) {
                site(ex, path, p);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            List<Map.Entry<String, byte[]>> files = new ArrayList<>();
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && b.find()) {
                multipart(body, b.group(1), p, files);
            } else {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            JSONObject reply;
            synchronized (Api.class) {
                reply = routes.apply(path, new Api.Req(p, files));
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** 站点上的文件：上传的照片（原样保存的字节）、种子数据里的照片与视频（占位）、安装包、产品分享页 */
    static void site(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] uploaded;
        boolean seed;
        synchronized (Api.class) {
            uploaded = path.startsWith("/uploads/") ? Api.uploaded.get(name) : null;
            seed = path.startsWith("/uploads/") && Api.seedMedia.contains(name);
        }
        if (uploaded != null) {
            send(ex, 200, name.endsWith(".gif") ? "image/gif" : "image/png", uploaded);
        } else if (seed && name.matches("[\\w.-]+\\.(png|jpg|jpeg|gif)")) {
            String format = name.endsWith(".gif") ? "gif" : "png";
            send(ex, 200, "image/" + format, picture(name, format));
        } else if (seed && name.endsWith(".mp4")) {
            // 只有 ftyp 头的极小 mp4
            send(ex, 200, "video/mp4", new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        } else if ("/apps/Skill.apk".equals(path)) {
            // 空的 zip（只有目录结束记录），不是可安装的包
            byte[] zip = new byte[22];
            zip[0] = 'P'; zip[1] = 'K'; zip[2] = 5; zip[3] = 6;
            send(ex, 200, "application/vnd.android.package-archive", zip);
        } else if ("/digitchanws/ws/h5/_product".equals(path)) {
            String title;
            synchronized (Api.class) {
                JSONObject item = Api.byId("tweets", p.get("pro_id"));
                if (item == null) item = Api.byId("products", p.get("pro_id"));
                title = item == null ? null : item.optString("name");
            }
            String html = title == null ? "<html><body><p>内容不存在</p></body></html>"
                    : "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                    + "</h1><p>来自技能交换市场</p></body></html>";
            send(ex, title == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** 表单编码的参数；同名参数只取第一个 */
    static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data：文本字段进参数表，名为 "file" 的文件部分记下文件名与字节 */
    static void multipart(byte[] body, String boundary, Map<String, String> p, List<Map.Entry<String, byte[]>> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                if ("file".equals(name.group(1))) files.add(Map.entry(file.group(1), value.getBytes(StandardCharsets.ISO_8859_1)));
            } else {
                p.putIfAbsent(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /** 8x8 的单色图（png 或 gif），颜色由文件名决定 */
    static byte[] picture(String name, String format) throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(x, y, name.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
