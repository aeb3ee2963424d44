package com.xyz.skill.support;

import com.xyz.app.constant.LesConst;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在单独的 JVM 中启动后端替身（com.xyz.backend.Backend，代替真实的 Web 后端），
 * 端口任选，并把 LesConst 的两个根地址指向它。
 */
public class TestBackend {

    private final Process process;
    private final String root;
    /**
     * Written by the drain thread and read by test threads, hence a copy-on-write list.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();

    private TestBackend(Process process, int port) {
        this.process = process;
        this.root = "http://localhost:" + port;
    }

    /**
     * The users named are members: membership is bought, and only a test may grant it, on a copy of the
     * seed data that the shipped data leaves without members.
     */
    public static TestBackend start(long... members) {
        return start("com.xyz.backend.Backend", members);
    }

    /** The back end with one route more, found among the tests alone: the payment provider's notice (SettlingBackend). */
    public static TestBackend startSettling() {
        return start("com.xyz.backend.SettlingBackend");
    }

    private static TestBackend start(String server, long... members) {
        try {
            // Uses the same Java installation that runs the tests.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // A relative path, so it resolves against the working directory of the test run.
            String data = new File("stubs/backend/data.json").getAbsolutePath();
            // With no member ids the shipped file is passed unchanged.
            if (members.length > 0) {
                JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
                JSONArray users = seed.getJSONArray("users");
                // Every user whose id is listed gets membership; ids not found in the seed are
                // skipped without error, and a duplicate id just sets the same fields again.
                for (int i = 0; i < users.length(); i++) {
                    for (long id : members) {
                        if (users.getJSONObject(i).getLong("id") == id) {
                            users.getJSONObject(i).put("is_member", 1).put("membership_expire", "2099-12-31");
                        }
                    }
                }
                File copy = File.createTempFile("members", ".json");
                // The copy is removed when the test JVM exits, not when this back end stops.
                copy.deleteOnExit();
                Files.write(copy.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
                data = copy.getAbsolutePath();
            }
            // The arguments are the server class, port 0 so that the child picks a free port, and
            // the data file path; the child's stderr goes straight to the tests' stderr.
            Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    server, "0", data).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Blocks until the child prints its first line; a child that exits before printing
            // anything gives null.
            String line = out.readLine();
            // Any first line other than the listening line means startup failed, so the process is
            // destroyed and does not outlive the test.
            if (line == null || !line.startsWith("listening on ")) {
                process.destroy();
                throw new IllegalStateException("back end did not start: " + line);
            }
            // For example, "listening on 45123" gives port 45123; trim drops trailing whitespace.
            TestBackend backend = new TestBackend(process, Integer.parseInt(line.substring("listening on ".length()).trim()));
            // 后端之后的输出（如发件箱记录）留给 output()，也转到测试输出，免得管道写满
            Thread drain = new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) {
                        backend.output.add(l);
                        System.out.println("[backend] " + l);
                    }
                } catch (Exception ignored) {
                }
            });
            // As a daemon thread, the reader does not keep the test JVM alive if the child never
            // closes its output.
            drain.setDaemon(true);
            drain.start();
            // Overwrites static roots, so the most recent start wins; test classes that later
            // change the root save this value first.
            LesConst.WEB_SERVICE_ROOT = backend.root;
            LesConst.WEBSITE_ROOT = backend.root + "/";
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lines the back end printed after it started, such as its outbox records. */
    public List<String> output() {
        return output;
    }

    public void stop() {
        // destroy asks the process to end but does not wait for it to exit.
        process.destroy();
    }

    /** 以表单方式 POST 到后端的某个路径，返回回复正文 */
    public String post(String path, Map<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Keys and values are URL-encoded, a null value is sent as an empty one, and "&"
                // is put only between pairs.
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(root + path).openConnection();
            // Enabling output makes HttpURLConnection send a POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Statuses of 400 and above still have their body read, from the error stream, so
            // callers get the back end's error text instead of an exception.
            try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
