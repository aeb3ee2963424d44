/*
 * Static helpers with no shared mutable state. They cover lenient conversions that return 0, "" or
 * a caller default instead of throwing, UTF-8 file reads and writes under external storage, date
 * formatting and arithmetic, screen and bitmap helpers, filtering categories by mode, and text
 * cleaning and link extraction for HTML display. They also map server codes to Chinese display
 * text. readFile and saveFile are static synchronized, so they share the class lock and, within
 * one process, a read never overlaps a write. Link extraction expects text that is already
 * HTML-escaped, which is why URL_PATTERN accepts & only as &amp;.
 */
package com.xyz.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.xyz.app.constant.AppConst;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具方法：类型转换、文件读写、日期、文本处理
 */
public final class Utils {

    // 已转义文本中的网址：& 只以 &amp; 的形式出现，遇到 &lt; &quot; 等实体即结束
    private static final Pattern URL_PATTERN = Pattern.compile("https?://(?:[^\\s<>\"'&]|&amp;)+");
    // 标签与控制字符（保留制表符和换行）
    private static final Pattern UNSAFE_TEXT = Pattern.compile("<[^>]*>|[\\x00-\\x08\\x0B-\\x1F\\x7F]");

    /**
     * Whitespace counts as content: " " is not empty.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    // ---------- 类型转换：读不出时给 0 或默认值 ----------

    public static int toIntValue(Object value) {
        return toIntValue(value, 0);
    }

    public static int toIntValue(Object value, int def) {
        if (value == null) {
            return def;
        }
        // Numbers are truncated by intValue, so 3.9 gives 3. Other objects go through toString and
        // trim, so " 42 " gives 42, while "4.5" or "abc" gives def.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long toLongValue(String value) {
        return toLongValue(value, 0L);
    }

    public static long toLongValue(String value, long def) {
        if (value == null) {
            return def;
        }
        // Trimmed first, so "12 " gives 12; "1e3" gives def.
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // 不返回 null：null 给 ""
    public static String toStringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    // null 或空串给 def
    public static String toStringValue(Object value, String def) {
        if (value == null) {
            return def;
        }
        String text = value.toString();
        return text.length() == 0 ? def : text;
    }

    public static double toDoubleValue(String value) {
        // Both null and unparsable text give 0, so a real "0" cannot be told apart from bad input;
        // toFloatValue behaves the same.
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float toFloatValue(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------- 文件：存放在外部存储根目录下 ----------

    /**
     * 读取文件全部内容，文件不存在或读取失败时返回 ""
     */
    public static synchronized String readFile(String fileName) {
        // fileName is relative to the external storage root; a name such as "cache/a.txt" resolves
        // to a file beneath it.
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        // A missing path or a directory gives "".
        if (!file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Bytes are decoded only after the whole file is buffered, so a multibyte UTF-8
            // character split across two 4 KB reads still decodes correctly.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    // 与 readFile 相同
    public static String readTxtFile(String fileName) {
        return readFile(fileName);
    }

    /**
     * 覆盖写入文件，null 内容写成空文件
     */
    public static synchronized void saveFile(String fileName, String content) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            // Creates missing folders so a nested name works on its first save.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // append=false truncates any existing content.
            out = new FileOutputStream(file, false);
            out.write((content == null ? "" : content).getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            // A failure is only printed; the caller is not told that the write did not happen.
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // 忽略
            }
        }
    }

    // ---------- 编码与日期 ----------

    // 解码失败时原样返回
    public static String decodeUTF8(String text) {
        // Passing text as its own default means malformed input such as "%zz" comes back
        // unchanged. Note that "+" decodes to a space: "a+b%20c" gives "a b c".
        return decodeUTF8(text, text);
    }

    // null 或解码失败时返回 def
    public static String decodeUTF8(String text, String def) {
        if (text == null) {
            return def;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return def;
        }
    }

    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is made on each call because SimpleDateFormat keeps internal state and
        // must not be shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    // 无法解析时返回 null
    public static Date deformat(String text, String pattern) {
        if (isNullOrEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public static Date minuteAfter(Date date, int minutes) {
        // Calendar carries overflow into the larger fields: 23:50 plus 20 minutes gives 00:10 the
        // next day, and negative values go back in time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    // 若干天之后
    public static Date dateAfter(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Days roll over month ends: 30 January plus 3 days gives 2 February in a non-leap year.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    // 当前时间，格式 yyyy-MM-dd HH:mm:ss
    public static String getCurrentTime() {
        return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    // ---------- 界面 ----------

    // 屏幕宽度（像素）
    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // 本地图片，读不出时为 null
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    // 向上取整的行数，如 7 张 3 列为 3 行
    public static int calRowSize(int count, int cols) {
        // cols must be positive. A count of 0 gives 0 rows.
        return (count + cols - 1) / cols;
    }

    // ---------- 列表与分类 ----------

    /**
     * 以 sep 分隔的列表中是否含有 item，list 为 null 时为 false
     */
    public static boolean containsItems(String list, String item, String sep) {
        if (list == null) {
            return false;
        }
        // Pattern.quote makes sep literal, so "@@" or "." splits as written. Items must match
        // exactly: "ab,c" does not contain "a".
        for (String one : list.split(Pattern.quote(sep))) {
            if (one.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把适用于 mode 的分类追加到 dest。
     * 分类的 "modes" 字段是逗号分隔的模式列表，缺失或为空表示适用于所有模式
     */
    public static void filterModeCats(JSONArray src, JSONArray dest, String mode) {
        for (int i = 0; i < src.length(); i++) {
            JSONObject cat = src.optJSONObject(i);
            // optString gives "" when "modes" is absent, which sends the category down the
            // applies-to-all path.
            String modes = cat.optString("modes");
            // Example: with mode "buy", a category with modes "sell,buy" is added and one with
            // modes "task" is skipped.
            if (isNullOrEmpty(modes) || containsItems(modes, mode, ",")) {
                dest.put(cat);
            }
        }
    }

    // ---------- 文本与网页 ----------

    /**
     * 去掉标签与控制字符（每处换成 replacement），并去掉首尾空白
     */
    public static String filterText(String text, String replacement) {
        // quoteReplacement keeps a "$" or "\" in replacement literal. Example: "  <b>hi</b>" plus
        // a BEL character, with replacement "", gives "hi". Tabs and newlines survive, and a lone
        // "<" with no closing ">" is left in place.
        return UNSAFE_TEXT.matcher(text).replaceAll(Matcher.quoteReplacement(replacement)).trim();
    }

    /**
     * 没有协议头时补上 http://，交给网页浏览页面
     */
    public static String filterHttp(String url) {
        return url.contains("://") ? url : "http://" + url;
    }

    /**
     * 包上页面头和样式，供 WebView 显示
     */
    public static String addCss(String html) {
        // html is inserted without any escaping, so callers pass markup that is ready to render.
        return "<html><head><meta charset=\"utf-8\"/>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<style>"
                + "body{margin:0;padding:8px;font-size:15px;line-height:1.6;color:#333;word-wrap:break-word;}"
                + "a{color:#3a7bd5;text-decoration:none;}"
                + "</style></head><body>"
                + html
                + "</body></html>";
    }

    /**
     * 找出（已转义的）文本中的网址，去重后按出现顺序返回
     */
    public static List<String> parseUrlLink(String text) {
        // LinkedHashSet drops repeats but keeps the order in which links first appear.
        Set<String> links = new LinkedHashSet<String>();
        Matcher m = URL_PATTERN.matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return new ArrayList<String>(links);
    }

    // 网址的链接标记
    public static String formatUrlLink(String url) {
        // The same string serves as both the href and the visible text.
        return "<a href=\"" + url + "\">" + url + "</a>";
    }

    // ---------- 代码转显示文字 ----------

    // 申请人类型
    public static String parseApplierTypeText(Context context, String code) {
        // Exact match on "0", "1" and "2"; any other code, including null, is returned unchanged,
        // as in the other parse*Text mappings.
        if ("0".equals(code)) {
            return "不限";
        } else if ("1".equals(code)) {
            return "个人";
        } else if ("2".equals(code)) {
            return "机构";
        }
        return code;
    }

    // 参与方式
    public static String parseJoinTypeText(Context context, String code) {
        if ("offline".equalsIgnoreCase(code)) {
            return "线下";
        } else if ("online".equalsIgnoreCase(code)) {
            return "线上";
        } else if ("onoffline".equalsIgnoreCase(code)) {
            return "线上线下均可";
        }
        return code;
    }

    // 技能或资源
    public static String parseItemTypeText(Context context, String code) {
        if ("skill".equalsIgnoreCase(code)) {
            return "技能";
        } else if ("resource".equalsIgnoreCase(code)) {
            return "资源";
        }
        return code;
    }

    // 交易方式
    public static String parseTradeTypeText(Context context, String code) {
        if (AppConst.ITEM_TYPE_EXCHANGE.equalsIgnoreCase(code)) {
            return "技能交换";
        } else if (AppConst.ITEM_TYPE_SALE.equalsIgnoreCase(code)) {
            return "出售";
        }
        return code;
    }

    // 按交易方式给出申请动作的文字
    public static String parseTradeTypeApplyText(Context context, String code) {
        // Unlike the mappings above, an unknown code gets the generic apply text rather than the
        // code itself.
        if (AppConst.ITEM_TYPE_EXCHANGE.equalsIgnoreCase(code)) {
            return "申请交换";
        } else if (AppConst.ITEM_TYPE_SALE.equalsIgnoreCase(code)) {
            return "申请购买";
        }
        return "申请";
    }

    /**
     * 价格文字：去掉多余的零；读不出时为 "0"（显示为免费）
     */
    public static String parsePriceText(Context context, String price) {
        try {
            // "12.50" gives "12.5", and "100" gives "100" because toPlainString avoids "1E+2";
            // "abc" gives "0".
            return new BigDecimal(price).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return "0";
        }
    }
}
