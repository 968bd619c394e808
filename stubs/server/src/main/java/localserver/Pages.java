package localserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * What the app fetches besides the API: GET /faq, the help page FaqActivity shows (the app's
 * faq_url), and GET /files/emoji-DENSITY.zip (DENSITY hdpi, xhdpi or xxhdpi), the emoji pack
 * EmojiDownloadService unpacks (the app's emoji_download_url). The pack holds one PNG per emoji
 * code point, named by the code point in lower-case hex ("1f600.png") as the app's EmojiParser
 * looks them up: placeholder art made here, one solid circle each, its colour worked out from
 * the code point, sized for the density (20 sp). GET /pay?transaction=N is the payment page
 * /shop/payment/start sends the app's browser to: it says that this server takes no payment.
 */
final class Pages implements HttpHandler {

    /** The emoji code points the app draws: its parser's categories lie in these Unicode ranges. */
    private static final int[][] EMOJI_RANGES = {
        {0x1f191, 0x1f19a}, {0x1f300, 0x1f5ff}, {0x1f600, 0x1f64f}, {0x1f680, 0x1f6ff}
    };

    private static final Map<String, Integer> EMOJI_SIZES = Map.of("hdpi", 30, "xhdpi", 40, "xxhdpi", 60);

    private static final String FAQ = "<html><head><title>Help</title></head><body><h1>Help</h1>"
            + "<h2>Why do I get no SMS with my PIN?</h2><p>This server sends no SMS and makes no call: the PIN"
            + " of a number is in its log.</p>"
            + "<h2>Why can't I buy anything?</h2><p>This server takes no payment: a credit purchase ends unpaid,"
            + " and it can't check store purchases.</p></body></html>";

    private static final String PAY = "<html><head><title>Payment</title></head><body><h1>No payment</h1>"
            + "<p>This server takes no payment: the purchase stays unpaid and your credit is unchanged."
            + " Close this page to return to the app.</p></body></html>";

    private final Map<String, byte[]> emojiPacks = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            String type = null;
            if (path.equals("/faq") || path.equals("/pay")) {
                body = (path.equals("/faq") ? FAQ : PAY).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.matches("/files/emoji-\\w+\\.zip")) {
                String density = path.substring("/files/emoji-".length(), path.length() - ".zip".length());
                if (EMOJI_SIZES.containsKey(density)) {
                    body = emojiPacks.computeIfAbsent(density, d -> emojiPack(EMOJI_SIZES.get(d)));
                    type = "application/zip";
                }
            }
            if (body == null || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            State.log("GET " + path);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] emojiPack(int size) {
        try {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (int[] range : EMOJI_RANGES) {
                    for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                        if (Character.isDefined(codePoint)) {
                            out.putNextEntry(new ZipEntry(Integer.toHexString(codePoint) + ".png"));
                            out.write(circle(codePoint, size));
                            out.closeEntry();
                        }
                    }
                }
            }
            return zip.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid circle on a clear ground, in a hue of its own for each code point. */
    private static byte[] circle(int codePoint, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(Color.getHSBColor((codePoint * 0.618034f) % 1f, 0.6f, 0.9f));
        graphics.fillOval(1, 1, size - 2, size - 2);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
