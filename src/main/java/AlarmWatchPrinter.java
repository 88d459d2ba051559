import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

public class AlarmWatchPrinter implements Printable {
    //lines of the alarm printout, in the order they were added (the alarm watch and its resend thread share it)
    final List<String> lines = new ArrayList<String>();

    public AlarmWatchPrinter() {
    }

    public synchronized void addMessageLine(String line) {
        lines.add(line);
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        String[] all;
        synchronized (this) {
            all = lines.toArray(new String[0]);
        }
        g.setFont(new Font("Monospaced", Font.PLAIN, 10));
        FontMetrics fm = g.getFontMetrics();
        int perPage = Math.max(1, (int) (pf.getImageableHeight() / fm.getHeight()));
        int first = pageIndex * perPage;
        if (first >= all.length && (pageIndex > 0 || all.length > 0)) {
            return NO_SUCH_PAGE;
        }
        int y = (int) pf.getImageableY() + fm.getAscent();
        for (int i = first; i < all.length && i < first + perPage; i++) {
            g.drawString(all[i], (int) pf.getImageableX(), y);
            y += fm.getHeight();
        }
        return PAGE_EXISTS;
    }
}
