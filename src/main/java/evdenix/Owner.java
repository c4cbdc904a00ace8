/*
 * Keeps a list of visited hosts for address auto-completion and stores it in the record store
 * "autourl" as one record of text lines. add records a visit: a known host gains priority and a
 * fresh timestamp, and a new one is inserted in Domain.compareTo order, with ten low-scoring
 * entries evicted once the list holds 100. completeUrl looks up typed text in that sorted list
 * with a binary search and picks the highest-priority neighbour that compares equal, or else
 * completes a domain suffix. load fills the list or seeds defaults; save writes it back while
 * dirty is nonzero, and a timer task is scheduled every five minutes whose onTimeout calls save.
 */
package evdenix;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Owner implements TimeoutListener {
	/**
	 * Domains sorted by Domain.compareTo; the binary search in indexOf and the insertion in add
	 * both depend on that order.
	 */
	public Vector entries;
	/**
	 * Suffixes offered by completeUrl, tried in the order added; the first one is used after a
	 * trailing dot.
	 */
	private Vector knownSuffixes;
	private Timer saveTimer;
	/**
	 * Nonzero once the list has changed; save does nothing while it is 0.
	 */
	private byte dirty = 0;
	
	public Owner() {
		this.entries = new Vector(10);
		this.knownSuffixes = new Vector(10);
		this.knownSuffixes.addElement("com");
		this.knownSuffixes.addElement("cn");
		this.knownSuffixes.addElement("de");
		this.knownSuffixes.addElement("fi");
		this.knownSuffixes.addElement("hu");
		this.knownSuffixes.addElement("in");
		this.knownSuffixes.addElement("org");
		this.knownSuffixes.addElement("uk");
		
		this.saveTimer = new Timer();
		// The task gets this owner and code 0 and runs every 300000 ms, five minutes, first after
		// that same delay.
		this.saveTimer.scheduleAtFixedRate(new HideTask(this, 0), 300000, 300000);
	}
	
	/**
	 * Records a visit to the host of fullURL. Synchronized, like clear and save, so those three
	 * never interleave on this owner.
	 */
	public final synchronized void add(String fullURL) {
		String host = ViewUtils.extractHost(fullURL);
		Domain constructed = new Domain(this, host);
		
		int index = this.indexOf(constructed);
		if (index == -1) {
			if (this.entries.size() == 0) this.entries.addElement(constructed);
			else {
				// Once the list holds 100 or more, ten entries are dropped before inserting, so a
				// list of exactly 100 ends at 90 plus the new one.
				if (this.entries.size() >= 100) {
					Owner urlOwner = this;
			        long timeStamp2 = System.currentTimeMillis();
			        // deletes ten entries that are by order of frequency / age most unlikely to be accessed
			        for (int todel = 0; todel < 10; todel ++) {
			        	int leastlikely = -1;
			        	int leastscore = 9999999;
			        	for (int i=0; i < urlOwner.entries.size(); i++) {
			                Domain testCand = (Domain) urlOwner.entries.elementAt(i);
			                // Score is priority divided by whole days since last use, at least one
			                // day, in integer arithmetic: priority 6 last used 3 days ago scores
			                // 2, and priority 1 used today scores 1, so the latter is removed
			                // first. Ties go to the lowest index because the comparison is strict.
			                long daysAgo = (timeStamp2 - testCand.timestamp) / (1000 * 60 * 60 * 24);
			                if (daysAgo < 1) {
			                	daysAgo = 1;
			                }
			                long candscore2 = (testCand.priority / daysAgo);
			                if (candscore2 < leastscore) {
			                	leastscore = (int)candscore2;
			                	leastlikely = i;
			                }
			            }
			        	// leastlikely stays -1 only when the list is empty or every score is at
			        	// least 9999999.
			        	if (leastlikely != -1) {
			        		urlOwner.entries.removeElementAt(leastlikely);
			        	}
			        }
				}
				
				int tgp = 0;
				// A linear scan to the first entry not less than the new one keeps the list
				// sorted: with [a, c] and a new b, tgp stops at 1 and b goes between them;
				// reaching the end appends.
				while (((Domain)this.entries.elementAt(tgp)).compareTo(constructed) < 0) {
					tgp++;
					if (tgp >= this.entries.size()) {
						break;
					}
				}
				if (tgp == this.entries.size()) this.entries.addElement(constructed);
				else this.entries.insertElementAt(constructed, tgp);
			}
			this.dirty = 1;
		} else {
			((Domain)this.entries.elementAt(index)).priority++;
			((Domain)this.entries.elementAt(index)).timestamp = System.currentTimeMillis();
			// A host already present is not added twice: its priority goes up by one and its
			// timestamp is refreshed, which raises its eviction score.
			this.dirty = 1;
		}
	}
	
	/**
	 * Empties the list and deletes the first record found in the store; the store is opened with
	 * create set, so it exists afterwards. Errors are ignored.
	 */
	public final synchronized void clear() {
		this.dirty = 1;
		this.entries.removeAllElements();
	
		try {
	        RecordStore rs = null;
	        rs = RecordStore.openRecordStore( "autourl", true );
	        if (rs.getNumRecords() > 0) {
	        	RecordEnumeration re = rs.enumerateRecords( null, null, false );
	        	int currName = re.nextRecordId();
	        	rs.deleteRecord( currName );
	        }
	        rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
    public final String completeUrl(final String urlstart) { // finds auto complete
    	boolean subroute = false;
        int los = urlstart.length();
        // Empty input, or input longer than 4 characters with a slash after its first character,
        // takes the early route.
        if (los == 0 || (los > 4 && urlstart.indexOf('/') > 0)) {
        	subroute = true;
        } else {
        	char c1 = urlstart.charAt(0);
        	char c2 = 'w';
        	if (los > 1) {
        		c2 = urlstart.charAt(1);
        	}
        	char c3 = 'w';
        	if (los > 2) {
        		c3 = urlstart.charAt(2);
        	}
        	char c4 = ' ';
        	if (los > 3) {
        		c4 = urlstart.charAt(3);
        	}
        	// Missing second and third characters count as 'w', and a missing fourth as a space.
        	// The early route is also taken when fewer than four characters are given and (c1 + c2
        	// + c3) % 119 is 0, or when exactly four are given, that sum is 0 modulo 119 and the
        	// fourth is a dot.
        	int tcsum = (c1 + c2 + c3) % 119;
        	if (!(los != 0 && (los >= 4 || tcsum != 0) && (los != 4 || tcsum != 0 || c4 != '.'))) {
        		subroute = true;
        	} 
        }
        if (subroute) {
            if (urlstart.length() == 4) {
            	return null;
            } else {
            	return "www.";
            }
        } else {
        	Domain candidate = new Domain(this, urlstart);
            int foundat = -1;
            Owner urlOwner = this;
            // indexOf returns some entry comparing equal to the candidate; since equal entries sit
            // together in the sorted list, the neighbours on both sides are checked with
            // findBestIndex.
            int matchat = urlOwner.indexOf(candidate);
            if (matchat != -1) {
            	foundat = matchat;
                Domain easyAnswer = (Domain)urlOwner.entries.elementAt(foundat);
                short easyAnsScore = easyAnswer.priority;
                
                // If the direct hit is not preferred, its score becomes -1, so any preferred
                // neighbour with priority 0 or more replaces it.
                boolean rightExt = urlOwner.shouldPrefer(candidate, easyAnswer);
                
                if (!rightExt) {
                    easyAnsScore = -1;
                }
                if (matchat != 0) {
                	int ch = urlOwner.findBestIndex(matchat - 1, candidate, easyAnsScore, true);
                    if (ch != -1) {
                        foundat = ch;
                        // The forward scan must beat the best score found so far, whether from the
                        // backward scan or the direct hit.
                        easyAnsScore = ((Domain)urlOwner.entries.elementAt(foundat)).priority;
                    }
                }
                if (matchat != urlOwner.entries.size() - 1) {
                	int ch = urlOwner.findBestIndex(matchat + 1, candidate, easyAnsScore, false);
                    if (ch != -1) {
                        foundat = ch;
                        urlOwner.entries.elementAt(foundat);
                    }
                }
                // A direct hit kept only because no neighbour beat it is dropped when it was not
                // preferred.
                if (foundat == matchat && !rightExt) {
                	foundat = -1;
                }
            }
            Domain completeCandidate = null;
            if (foundat != -1) {
            	completeCandidate = (Domain)urlOwner.entries.elementAt(foundat);
            }
            String result = null;
            
            if (completeCandidate != null) {
                result = completeCandidate.getDisplayHost();
                if (!urlstart.startsWith("www.") && result.startsWith("www.")) {
                    result = result.substring(4);
                }
            }
            if (result == null) {
            	if (urlstart == null) {
                	return null;
                }
                if (urlstart.startsWith("www.") && urlstart.length() == 4) {
                	return null;
                }
                int len = urlstart.length();
                // A trailing dot gets the first suffix: "abc." becomes "abc.com".
                if (urlstart.charAt(len - 1) == '.') {
                	String tempstring = (String) urlOwner.knownSuffixes.elementAt(0);
                    return urlstart + tempstring;
                }
                int lastDot = urlstart.lastIndexOf('.');
                // Only the dot of a "www." prefix is passed over: "abc.c" gives "abc.com".
                if ((lastDot != 3 || !urlstart.startsWith("www.")) && urlstart.lastIndexOf('/') == -1) {
                    // The part after the last dot, or the whole input when there is none, is
                    // completed to the first suffix starting with it: "abc.o" gives "abc.org",
                    // while "ab" matches no suffix and gives null.
                    String ending = urlstart.substring(lastDot + 1);
                    int listPos = 0;
                    while (listPos < urlOwner.knownSuffixes.size()) {
                        String p = (String)urlOwner.knownSuffixes.elementAt(listPos);
                        if (p.startsWith(ending)) {
                            String restEnding = p.substring(ending.length());
                            return urlstart + restEnding;
                        }
                        listPos++;
                    }
                    return null;
                }
                return null;
            }
            return result;
        }
    }
	
    /**
     * Fills entries from the store's first record, one entry per newline-terminated line; with an
     * empty store it seeds defaults instead. Any exception ends loading, keeping the entries read
     * so far.
     */
    public final void load()
    {
        try {
            RecordStore rs = RecordStore.openRecordStore( "autourl", true );
            if (rs.getNumRecords() > 0) {
            	RecordEnumeration re = rs.enumerateRecords( null, null, false );
                int rId = re.nextRecordId();
                int rSize = rs.getRecordSize( rId );
                byte inputBuffer[] = null;
                inputBuffer = rs.getRecord( rId );
                String str;
                int start = 0;
                for (int i=0; i < rSize; i++) {
                    if (inputBuffer[i] == '\n') {
                    	Domain d = new Domain(this);
                        str = new String( inputBuffer, start, i - start );
                        // fields are tab separated: host, flags, priority, timestamp
                        int foundat = 0;
                        // findTabEnd gives the field's length from foundat, or -1; a line lacking
                        // any of the four fields adds no entry, and foundat steps past each tab.
                        int nextpos = ViewUtils.findTabEnd(str, foundat);
                        if (nextpos != -1) {
                            d.host = str.substring(foundat, foundat + nextpos);
                            foundat += nextpos + 1;
                            nextpos = ViewUtils.findTabEnd(str, foundat);
                            if (nextpos != -1) {
                                // Only the flag field's first character counts: '0' gives 0,
                                // anything else gives 1.
                                char tempEntry = str.substring(foundat, foundat + nextpos).charAt(0);
                                if (tempEntry == '0') {
                                	d.flags = (byte) 0;
                                } else {
                                	d.flags = (byte) 1;
                                }
                                foundat += nextpos + 1;
                                nextpos = ViewUtils.findTabEnd(str, foundat);
                                if (nextpos != -1) {
                                    d.priority = Short.parseShort(str.substring(foundat, foundat + nextpos));
                                    foundat += nextpos + 1;
                                    nextpos = ViewUtils.findTabEnd(str, foundat);
                                    if (nextpos != -1) {
                                        d.timestamp = Long.parseLong(str.substring(foundat, foundat + nextpos));
                                        this.entries.addElement(d);
                                    }
                                }
                            }
                        }
                        // Bytes after the last newline form no entry; save ends every line with
                        // one.
                        start = i + 1;
                    }
                }
        	} else { // first-time use: seed with default domains
        		// Twenty-six hosts are seeded with priority 1 or 2 and timestamps one millisecond
        		// apart, appended in the order shown, so indexOf relies on that order matching
        		// Domain.compareTo.
        		Owner urlOwner = this;
                long timeStamp = System.currentTimeMillis();
                urlOwner.entries.addElement(new Domain(urlOwner, "www.amazon.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.baidu.com", 2, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.bbc.co.uk", 2, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.cnn.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.craigslist.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.ebay.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "en.wikipedia.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.expedia.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.facebook.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.flickr.com", 2, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "gmail.google.com", 2, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.google.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.hotels.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.imdb.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.live.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.msn.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.myspace.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "news.google.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.nytimes.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.orbitz.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "photobucket.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "slashdot.org", 2, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.tom.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.weather.com", 2, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.yahoo.com", 1, timeStamp++));
                urlOwner.entries.addElement(new Domain(urlOwner, "www.youtube.com", 1, timeStamp++));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    /**
     * Rewrites the whole list as one record: any first record is deleted, then one line per entry
     * is added with host, flag 0 or 1, priority and timestamp separated by tabs, the format load
     * reads back. On failure the store is closed and the error ignored.
     */
    public final synchronized void save() {
    	if (this.dirty == 0) {
    		return;
    	}
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore( "autourl", true );
            if (rs.getNumRecords() > 0) {
            	RecordEnumeration re = rs.enumerateRecords( null, null, false );
                int currName = re.nextRecordId();
                rs.deleteRecord( currName );
            }
            String output = new String();
            for (int i = 0 ; i < this.entries.size(); i++) {
                Domain d = (Domain) this.entries.elementAt(i);
                Short sc = new Short(d.priority);
                Long timestamp = new Long(d.timestamp);
                output = output + d.host + '\t' + (d.flags == 0 ? '0' : '1') + '\t' + sc.toString() + '\t' + timestamp.toString() + '\n';
            }
            rs.addRecord( output.getBytes(), 0, output.getBytes().length );
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ce) {
            }
        }
    }
    
    /**
     * Binary search by Domain.compareTo; it returns the index of an equal entry, not necessarily
     * the first one, or -1, including for an empty list.
     */
    private int indexOf(Domain dom) {
        int low = 0;
        int high = this.entries.size() - 1;
        int mid;

        while (low <= high) {
        	mid = (low + high) / 2;
        	int c = ((Domain)this.entries.elementAt(mid)).compareTo(dom);
        	if (c < 0) {
        		low = mid + 1;
        	} else if (c > 0) {
        		high = mid - 1;
        	} else {
        		return mid;
        	}
        }
        return -1;
    }
    
    /**
     * Rejects only a candidate with flags 1 against an entry with flags 0; every other pairing is
     * accepted.
     */
    private boolean shouldPrefer(Domain newD, Domain oldD) { 
        if ((newD.flags == 1) && (oldD.flags == 0)) {
        	return false;
        } else {
        	return true;
        }

    }
    
    /**
     * The timer code is ignored; every timeout attempts a save, which returns at once while dirty
     * is 0.
     */
    public final void onTimeout(int timerCode) {
        this.save();
    }
    
    /**
     * Walks from i toward the start when backward, or toward the end, while entries compare equal
     * to dom, and returns the index of the accepted entry with the highest priority strictly above
     * easyAnsScore, or -1. With easyAnsScore 2 and neighbours of priority 2 and 5, the 5 is
     * chosen; a tie at 2 never replaces. Callers pass an i next to a match, so it is within range.
     */
    private int findBestIndex(int i, Domain dom, int easyAnsScore, boolean backward) {
        int matchat2 = -1;
        int origmatch = i;
        Domain compareVal;
        int candscore;
        while (true) {
            compareVal = (Domain)this.entries.elementAt(origmatch);
            if (compareVal.compareTo(dom) != 0) {
            	break;
            }
            
            if (this.shouldPrefer(dom, compareVal)) {
            	candscore = compareVal.priority;
                if (candscore > easyAnsScore) {
                    easyAnsScore = candscore;
                    matchat2 = origmatch;
                }
            }
            if (backward && origmatch == 0) {
            	break;
            }  
            if ((!backward) && origmatch == this.entries.size() - 1) {
            	break;
            }
            if (backward) origmatch--;
            else origmatch++;
        }
        return matchat2;
    }
}
