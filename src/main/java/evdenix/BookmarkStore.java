/*
 * Keeps a list of key/value pairs in one record of a named record store, stored as lines of key
 * TAB value ending in a newline. load fills the public bookmarks list from the first record, or
 * from built-in defaults chosen by the store name when the store is empty or reading fails. save
 * replaces the record and, for the store named "bookmarks", refreshes the application's top-five
 * list. importBookmarks empties the store, parses angle-bracket text into the list and then calls
 * save. Because save and importBookmarks both use bookmarks, load has to run first.
 */
package evdenix;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BookmarkStore {
    private String storeName;

    /**
     * Null until load runs; after that, load clears and refills this same Vector rather than
     * creating a new one.
     */
    public Vector bookmarks;

    public BookmarkStore(final String store) {
        storeName = store;
    }

    /**
     * Writes every bookmark into one new record and refreshes the app's top-five list from the
     * bookmarks store. Any exception is dropped silently, so the caller cannot tell whether the
     * write happened; the store is closed all the same.
     */
    public final void save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);

            // Deletes only the first record the enumeration yields, before the new record is
            // added, so repeated saves leave one record in the store.
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            }

            // The shared top-five list holds at most the first five bookmarks, in list order; the
            // feeds store leaves it alone.
            if (storeName.compareTo("bookmarks") == 0) {
                Vector top5 = EvdeNix.instance().m_top5bookmarks;
                top5.removeAllElements();

                for (int i = 0; i < bookmarks.size() && i < 5; ++i) {
                    top5.addElement(bookmarks.elementAt(i));
                }
            }

            String ser = new String();

            // one line per entry: key TAB value
            for (int i = 0; i < bookmarks.size(); ++i) {
                StringPair b = (StringPair)bookmarks.elementAt(i);
                ser = ser + b.key + '\t' + b.value + '\n';
            }

            // Encoded with the platform default charset, which matches the new String(byte[], int,
            // int) decoding in load.
            byte[] data = ser.getBytes();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (final Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (final Exception rme) {
                }
            }
        }
    }

    public final void load() {
        if (bookmarks != null) {
            bookmarks.removeAllElements();
        } else {
            bookmarks = new Vector(10);
        }

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(storeName, true);

            // Only the first record from the enumeration is read; any other records are ignored.
            if (rs.getNumRecords() > 0) {
                RecordEnumeration renum = rs.enumerateRecords(null, null, false);
                int recid = renum.nextRecordId();
                int len = rs.getRecordSize(recid);
                byte[] buf = null;
                buf = rs.getRecord(recid);
                int offs = 0;

                // Cuts the buffer at each newline byte and decodes the bytes from offs up to it;
                // bytes after the last newline are never parsed.
                for (int i = 0; i < len; ++i) {
                    if (buf[i] == '\n') {
                        StringPair b = new StringPair();
                        String ser = new String(buf, offs, i - offs);
                        int sp = 0;

                        // findTabEnd's result is used as the field length counted from sp; a line
                        // is kept only when both the key and the value lookups return something
                        // other than -1.
                        int delim = ViewUtils.findTabEnd(ser, 0);

                        if ((delim) != -1) {
                            b.key = ser.substring(sp, sp + delim);
                            sp += delim + 1;
                            delim = ViewUtils.findTabEnd(ser, sp);

                            if (delim != -1) {
                                b.value = ser.substring(sp, sp + delim);
                                bookmarks.addElement(b);
                            }
                        }

                        // Advances past the newline whether or not the line was accepted, so a
                        // malformed line is skipped and the scan continues.
                        offs = i + 1;
                    }
                }
            } else {
                // Defaults are only put in memory here; they reach the store on the next save.
                addDefaultEntries();
            }

            rs.closeRecordStore();
        } catch (final Exception e) {
            // Entries parsed before the failure stay in the list, and the defaults are appended
            // after them.
            addDefaultEntries();

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (final Exception rme) {
                }
            }
        }
    }

    /**
     * Returns true once parsing ends and save has been called, even though save reports no
     * failure; returns false only if something throws, for example when bookmarks or bm is null.
     */
    public final boolean importBookmarks(final String bm) {
        try {
            // Removes every record, and any failure during removal is ignored so the import still
            // goes ahead.
            try { // discard old
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                RecordEnumeration rde = rs.enumerateRecords(null, null, false);

                while (rde.hasNextElement()) {
                    rs.deleteRecord(rde.nextRecordId());
                }

                rs.closeRecordStore();
            } catch (final Exception e) {
            }

            bookmarks.removeAllElements();
            String bms = bm;
            int a = bms.indexOf('<');

            // entries come as <value><key> pairs
            while (a != -1) {
                StringPair b = new StringPair();
                int c = bms.indexOf('>');

                if (c != -1 && a <= c) {
                    b.value = bms.substring(a + 1, c);
                } else {
                    // A '>' before the next '<', or a value with no following key, stops the
                    // parse; pairs already added are kept and still saved.
                    break;
                }

                bms = bms.substring(c + 1);
                int d, e;

                if ((d = bms.indexOf('<')) != -1) {
                    if ((e = bms.indexOf('>')) != -1) {
                        if (d <= e) {
                            b.key = bms.substring(d + 1, e);
                            bookmarks.addElement(b);
                            bms = bms.substring(e + 1);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }

                a = bms.indexOf('<');
            }

            save();
            return true;
        } catch (final Exception e) {
        }

        return false;
    }

    /**
     * The store named "bookmarks" gets web pages, and every other store name gets the feed list.
     */
    private void addDefaultEntries() {
        if (storeName.compareTo("bookmarks") == 0) {
            bookmarks.addElement(new StringPair("Google", "http://www.google.com/"));
            bookmarks.addElement(new StringPair("Yahoo!", "http://www.yahoo.com/"));
            bookmarks.addElement(new StringPair("Google News", "http://news.google.com/"));
            bookmarks.addElement(new StringPair("CNN.com - Breaking News, U.S., World, Weather, Entertainment & Video News", "http://www.cnn.com/"));
            bookmarks.addElement(new StringPair("MSN.com", "http://www.msn.com/"));
            bookmarks.addElement(new StringPair("Gmail - email", "http://mail.google.com/"));
            bookmarks.addElement(new StringPair("Slashdot - news for nerds", "http://slashdot.org/"));
            bookmarks.addElement(new StringPair("Digg / News", "http://www.digg.com/"));
            bookmarks.addElement(new StringPair("craigslist: san francisco bay area classifieds for jobs, apartments, personals, for sale, services, community, and events", "http://sfbay.craigslist.org/"));
            bookmarks.addElement(new StringPair("BBC - homepage - Home of the BBC on the Internet", "http://www.bbc.co.uk/"));
            bookmarks.addElement(new StringPair("eBay - New & used electronics, cars, apparel, collectibles, sporting goods & more at low prices", "http://www.ebay.com/"));
            bookmarks.addElement(new StringPair("Amazon.com: Online Shopping for Electronics, Apparel, Computers, Books,  DVDs & more", "http://www.amazon.com/"));
            bookmarks.addElement(new StringPair("The Internet Movie Database (IMDb)", "http://www.imdb.com/"));
        } else {
            bookmarks.addElement(new StringPair("RSS - Google News",            "http://news.google.com/?output=rss&ned=:ePkh8BM9E0KzgxVohwErPluMBOZZbd8Vyy2-gXvFEokrIfvKAE7pDmA"));
            bookmarks.addElement(new StringPair("CNN.com - Top Stories",        "http://rss.cnn.com/rss/cnn_topstories.rss"));
            bookmarks.addElement(new StringPair("Slashdot RSS",                 "http://rss.slashdot.org/Slashdot/slashdot"));
            bookmarks.addElement(new StringPair("MSNBC News",                   "http://www.msn.com/rss/news.aspx"));
            bookmarks.addElement(new StringPair("Engadget - RSS 2.0",           "http://www.engadget.com/rss.xml"));
            bookmarks.addElement(new StringPair("Digg - front page stories in rss", "http://www.digg.com/rss/index.xml"));
        }
    }
}
