/*
 * Turns the text of a SHOUTcast status page into an immutable value. The public constructor strips
 * every tag and splits the rest into seven comma-separated fields. It then chains to the array
 * constructor, which parses six trimmed integers and keeps the trimmed remainder as the title.
 * empty() returns one shared all-zero instance for the case where there is no info.
 */
package com.quatalor.musicanova;

/**
 * The status of a SHOUTcast v1 stream server: its /7.html page holds
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the source is on the air, 0 when it is off. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** Parses a status page; throws IllegalArgumentException when it is not one. */
    public ShoutcastInfo(String html)
    {
        this(fields(html));
    }

    private ShoutcastInfo(String[] f)
    {
        // A field that is not a number also fails here. The NumberFormatException that parseInt
        // throws is a subclass of IllegalArgumentException, so callers need to catch only that one
        // type.
        this(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
                Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6].trim());
    }

    private static String[] fields(String html)
    {
        // The (?s) flag lets a tag span lines. For example,
        // "<html><body>3,1,40,100,2,128,Hit</body></html>" becomes "3,1,40,100,2,128,Hit".
        String body = html.replaceAll("(?s)<[^>]*>", "");
        // The limit of 7 keeps commas inside the title, so "…,128,A, B" gives the title "A, B". An
        // empty trailing title still counts: "3,1,40,100,2,128," yields seven fields, the last of
        // them empty.
        String[] f = body.split(",", 7);
        if (f.length < 7)
            throw new IllegalArgumentException("not a status page");
        return f;
    }

    /** The one object that stands for "no info". */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getTitle()
    {
        return songTitle;
    }
}
