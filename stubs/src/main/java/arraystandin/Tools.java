// Stands in for the storage array: its capacity and performance forecasting and anomaly-analysis programs.
package arraystandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Run by the scripts under /OSM/coffer_bin/pms/script: "capacity DATA", "perf JSON" and "abnormal FILE".
 * Forecasts are a least-squares straight line; an anomaly is a host response time above mean + 3 sd.
 */
public final class Tools {
    private static final long DAY = 86_400_000L;

    private Tools() {
    }

    public static void main(String[] args) throws IOException, ParseException {
        String out;
        switch (args.length == 2 ? args[0] : "") {
            case "capacity":
                out = capacity(args[1]);
                break;
            case "perf":
                out = perf(args[1]);
                break;
            case "abnormal":
                out = abnormal(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
                break;
            default:
                System.err.println("usage: Tools capacity DATA | perf JSON | abnormal FILE");
                System.exit(2);
                return;
        }
        System.out.println(out);
    }

    /** "yyyy-MM-dd-HH:mm:ss,total,used,free----..." to the used capacity of each of the next 365 days. */
    static String capacity(String data) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        List<double[]> points = new ArrayList<>();
        for (String point : data.trim().split("----")) {
            String[] cols = point.split(",");
            points.add(new double[] {format.parse(cols[0]).getTime() / (double) DAY, Double.parseDouble(cols[2])});
        }
        double[] line = fit(points);
        double last = points.get(points.size() - 1)[0];
        List<String> values = new ArrayList<>();
        for (int day = 1; day <= 365; day++) {
            values.add(number(Math.max(0, line[0] + line[1] * (Math.floor(last) + day))));
        }
        return "{'isSuccess': '0', 'data': [" + String.join(",", values) + "]}";
    }

    /** {"data":"ms,value----...","predMode":"week"|"month",...} to 7 days at 15 min or 30 days at 1 h. */
    static String perf(String arg) {
        String json = arg.trim().replaceAll("^'+|'+$", "");
        JSONObject request = JSON.parseObject(json);
        List<double[]> points = new ArrayList<>();
        for (String point : request.getString("data").split("----")) {
            String[] cols = point.split(",");
            points.add(new double[] {Double.parseDouble(cols[0]), Double.parseDouble(cols[1])});
        }
        boolean week = "week".equalsIgnoreCase(request.getString("predMode"));
        long step = week ? 900_000L : 3_600_000L;
        int count = week ? 7 * 96 : 30 * 24;
        double[] line = fit(points);
        double start = System.currentTimeMillis();
        List<String> values = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            values.add(number(Math.max(0, line[0] + line[1] * (start + i * step))));
        }
        return "{'success': '0', 'data': [" + String.join(",", values) + "]}";
    }

    /**
     * Input: {type: [{metric: {id: {indicatorValues, timestamp}}}]}. For hosts (type 21) and the average
     * response time (370), points of the last 2 hours above mean + 3 sd of the whole series (and above
     * 1.5 x mean) are anomalies; abPoints are their times in seconds.
     */
    static String abnormal(String input) {
        JSONObject all = JSON.parseObject(input);
        JSONArray hosts = all == null ? null : all.getJSONArray(String.valueOf(Model.HOST));
        JSONArray found = new JSONArray();
        for (int g = 0; hosts != null && g < hosts.size(); g++) {
            JSONObject series = hosts.getJSONObject(g).getJSONObject("370");
            for (String id : series == null ? new ArrayList<String>() : series.keySet()) {
                JSONObject one = series.getJSONObject(id);
                double[] v = one.getJSONArray("indicatorValues").stream()
                        .mapToDouble(x -> ((Number) x).doubleValue()).toArray();
                long[] t = one.getJSONArray("timestamp").stream().mapToLong(x -> ((Number) x).longValue()).toArray();
                JSONObject item = check(id, v, t);
                if (item != null) {
                    found.add(item);
                }
            }
        }
        JSONObject out = new JSONObject();
        out.put("isAbnormal", found.isEmpty() ? 0 : 1);
        out.put("list", found);
        return out.toJSONString();
    }

    private static JSONObject check(String id, double[] v, long[] t) {
        if (v.length < 10 || t.length != v.length) {
            return null;
        }
        double mean = 0;
        for (double x : v) {
            mean += x / v.length;
        }
        double var = 0;
        for (double x : v) {
            var += (x - mean) * (x - mean) / v.length;
        }
        double limit = Math.max(mean + 3 * Math.sqrt(var), 1.5 * mean);
        JSONArray points = new JSONArray();
        long first = 0;
        long lastPoint = 0;
        for (int i = 0; i < v.length; i++) {
            if (t[i] >= t[t.length - 1] - 2 * 3_600_000L && v[i] > limit && v[i] > 0) {
                points.add((int) (t[i] / 1000));
                first = first == 0 ? t[i] : first;
                lastPoint = t[i];
            }
        }
        if (points.isEmpty()) {
            return null;
        }
        JSONObject cause = new JSONObject();
        cause.put("startTime", first);
        cause.put("endTime", lastPoint);
        cause.put("description_en", String.format(Locale.ROOT, "Average I/O response time above %.0f us", limit));
        cause.put("description_zh", String.format(Locale.ROOT, "平均IO响应时间超过 %.0f us", limit));
        JSONObject item = new JSONObject();
        item.put("objId", id);
        item.put("indicator", 370);
        item.put("threshold", Math.round(limit));
        item.put("startTime", first);
        item.put("endTime", lastPoint);
        item.put("isAlarm", false);
        item.put("hasRoot", false);
        item.put("root", new JSONArray());
        item.put("abPoints", points);
        item.put("cause", List.of(cause));
        return item;
    }

    /** Least squares y = a + b x (x centred for precision); {a, b}. */
    private static double[] fit(List<double[]> points) {
        double mx = points.stream().mapToDouble(p -> p[0]).average().orElse(0);
        double my = points.stream().mapToDouble(p -> p[1]).average().orElse(0);
        double sxx = 0;
        double sxy = 0;
        for (double[] p : points) {
            sxx += (p[0] - mx) * (p[0] - mx);
            sxy += (p[0] - mx) * (p[1] - my);
        }
        double b = sxx == 0 ? 0 : sxy / sxx;
        return new double[] {my - b * mx, b};
    }

    private static String number(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }
}
