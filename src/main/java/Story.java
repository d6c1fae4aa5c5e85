/*
 * Models one story and serves its text in fixed 5000-character blocks held in a cache keyed by
 * start offset. loadInfo must run first, because it sets totalLength, and readText uses that to
 * clamp every request. readText takes text from the cache where it can. Otherwise fetchBlock loads
 * the block from a bundled resource or from the network. After each read, readText may start one
 * background thread to fetch the next block ahead. trimCache and save both work on that same
 * cache, and putBlock refills it from saved records.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A model for storing data from a story and its subsequent parts.
 */
public final class Story
{
    /**
     * Compared as text against the entries of partIds, so it must be the decimal form of an id for
     * setPartIds to find it.
     */
    public String storyId;
    public String title;
    public String author;
    public String description = "";
    public int    votes = 0;
    public int    reads = 0;
    public int    parts = 0;
    /**
     * Set together with prevId and nextId by setPartIds.
     */
    public int[]  partIds = new int[0];
    public boolean   canVote = true;
    public boolean   deletable = true;
    public String nextId;
    public String prevId;
    public String category;
    public String partName = "";
    public int partIndex;
    public int partOffset;
    public boolean needsDownload = true;
    
    public int totalLength;
    /**
     * trimCache uses this offset to decide which cached block survives a trim.
     */
    public int currentPos;
    /** The cache for previously downloaded text. */
    private Hashtable pageCache   = new Hashtable();
    /**
     * Lets at most one prefetch thread run from readText at a time; volatile because the thread
     * clears it.
     */
    private volatile boolean fetchingAhead = false;
    
    public Story(String storyId) {
        this.currentPos = 0;
        this.storyId = storyId;
    }
    
    /**
     * Finds this story's own id in the list and records its neighbours. For [10, 20, 30] with
     * storyId "20", prevId becomes "10" and nextId "30". The first entry leaves prevId unchanged
     * and the last leaves nextId unchanged. If the id is absent, neither is touched.
     */
    public final void setPartIds(int[] pIds) {
        this.partIds = pIds;

        for (int i = 0; i < this.partIds.length; ++i) {
            if ((String.valueOf(this.partIds[i])).equals(this.storyId)) {
                if (i != 0) {
                    this.prevId = String.valueOf(this.partIds[i-1]);
                }
                if (i < this.partIds.length-1) {
                    this.nextId = String.valueOf(this.partIds[i+1]);
                }
            }
        }
    }
    
    /**
     *  Reads some text from the server at the given offset and returns it.
     *  This caches text from the server. If the text is stored in the cache,
     *  no network connection is used.
     */
    public final String readText(int startPos, int charNum)
        throws Exception
    {
        if (charNum == 0) return "";
        // Clamps the request to the story. With totalLength 12000, a call for 5000 characters at
        // 11000 shrinks to 1000.
        if (startPos >= totalLength) return "";
        if (startPos < 0) startPos = 0;
        if (startPos + charNum > totalLength) charNum = totalLength - startPos;

        int blockStart;
        String result = "";
        if ((blockStart = findBlockStart(startPos)) != SEARCH_MISS) {
            // adding results from cache
            String block = (String)pageCache.get(new Integer(blockStart));
            // The request runs past the end of the cached block. The rest of the block is taken
            // and the remainder is read recursively from the block's end. Block 0 of length 5000,
            // startPos 4000 and charNum 3000 give 1000 cached characters plus readText(5000,
            // 2000).
            if (charNum > ((block.length()) - (startPos - blockStart)) && (startPos - blockStart) != block.length()) {
                // add cached text
                result += block.substring(startPos - blockStart, block.length());
                // add the following block
                result += readText(blockStart+block.length(), charNum - (block.length() - (startPos-blockStart)));
            }
            else if (startPos - blockStart == block.length()) {
                // at the end of the text.
              return result;
            }
            else {
                // just add cached text
                result += block.substring(startPos-blockStart, (startPos-blockStart)+charNum);
            }
        }

        // On a miss, if a block covering startPos+5000 is cached, the block just before it is
        // fetched so that boundaries line up. With a block cached at 7000 and startPos 3000, the
        // block at 2000 is fetched and covers 3000. The recursive call then serves from cache.
        if (result.equals("") && findBlockStart(startPos + BLOCK_SIZE) != SEARCH_MISS) {
            // we need the previous block
          int assumedBlockStart = Math.max(0, findBlockStart(startPos + BLOCK_SIZE) - BLOCK_SIZE);
          pageCache.put(new Integer(assumedBlockStart), this.fetchBlock(assumedBlockStart));
          return readText(startPos, charNum);
        }
        else if (result.equals("")) {
          // No cached block is nearby, so a block starting exactly at startPos is fetched and the
          // read is retried from cache.
          this.pageCache.put(new Integer(startPos), this.fetchBlock(startPos));
          return readText(startPos, charNum);
        }

        // Prefetches when the point half a block ahead is uncached. Reading at 3000 inside block 0
        // finds 5500 missing, so the block at 5000 is fetched on a new thread.
        if (startPos + BLOCK_SIZE / 2 < totalLength
         && findBlockStart(startPos + BLOCK_SIZE / 2) == SEARCH_MISS
         && !fetchingAhead) {
            final int currentBlock = findBlockStart(startPos);
            fetchingAhead = true;

            // prefetch the following block in the background
            new Thread() {
                public final void run() {
                    try {
                      pageCache.put(
                                   new Integer(currentBlock + BLOCK_SIZE),
                                   fetchBlock(currentBlock + BLOCK_SIZE));
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                    catch (OutOfMemoryError oome) { trimCache(MODE_TRIM); }
                    // Cleared whether the fetch succeeded or failed, so a later read can start
                    // another prefetch.
                    fetchingAhead = false;
                }
            }.start();
        }

        return result;
    }
    
    /**
     * StoryUtils.readChunk hardcodes the same 5000 when it names bundled resource pieces.
     */
    private static final int BLOCK_SIZE = 5000;
    private static final int SEARCH_MISS = -1;

    /**
     * Returns the start of the block containing characters starting from
     * startPos. If not found, returns -1.
     */
    private int findBlockStart(int startPos) {
      // Linear scan over the cache keys. It returns the first key whose range [key, key+5000)
      // holds startPos, judged by BLOCK_SIZE rather than the block's actual length. When blocks
      // overlap, Hashtable enumeration order picks the winner.
      int result = -1;
      Enumeration keys = pageCache.keys();

      while (keys.hasMoreElements()) {
        int curBlockPos = ((Integer)keys.nextElement()).intValue();

        if (startPos >= curBlockPos && startPos < (curBlockPos+BLOCK_SIZE)) {
            result = curBlockPos;
            break;
        }
      }
      return result;
    }

    /** Fetches a block of text at the given position. */
    private String fetchBlock(int startPos)
        throws Exception
    {
        // A bundled resource named after the story takes priority, and only its absence leads to a
        // network request.
        String cachedBlock = StoryUtils.readChunk("/" + storyId, startPos, BLOCK_SIZE);
        if (cachedBlock != null) return cachedBlock;

        byte[] response;
        try {
            response = StoryUtils.fetch("http://www.stories.example/api/text?id=" + storyId + "&s=" + startPos + "&l=" + BLOCK_SIZE);
        }
        catch (Exception ex) {
            // Keeps the original message and appends the story id so the error names the failing
            // story.
            throw new Exception(ex.getMessage() + Strings.storyIdLabel + storyId);
        }

        // Block text is passed through ResponseDecoder before conversion; loadInfo's response is
        // not.
        response = ResponseDecoder.decode(response);
        String data;
        // Falls back to the platform default encoding if UTF-8 is unavailable.
        try { data = new String(response, "UTF-8"); }
        catch (Exception uex) { data = new String(response); }
        StoryUtils.checkError(data);
        return data;
    }
    
    /** Fetches the info for this story. */
    public final void loadInfo()
        throws Exception
    {
        byte[] response;
        try {
            response = StoryUtils.fetch("http://www.stories.example/api/info?id=" + storyId);
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage() + Strings.storyIdLabel + storyId);
        }
        
        String data;
        try { data = new String(response, "UTF-8"); }
        catch (Exception uex) { data = new String(response); }
        StoryUtils.checkError(data);
        // The response is nine newline-separated fields: title, length, author, description,
        // votes, reads, part count, comma-separated part ids and category. Fewer lines throw
        // ArrayIndexOutOfBoundsException, and non-numeric counts throw NumberFormatException.
        String[] parts = StoryUtils.split(data, "\n");
        title        = parts[0];
        totalLength  = Integer.parseInt(parts[1]);
        author       = parts[2];
        description  = parts[3];
        votes        = Integer.parseInt(parts[4]);
        reads        = Integer.parseInt(parts[5]);
        this.parts   = Integer.parseInt(parts[6]);
        // An empty id list leaves partIds, prevId and nextId as they were.
        if (!parts[7].equals("")) {
            String[] partTexts = StoryUtils.split(parts[7], ",");
            int[]    partIds = new int[partTexts.length];
            for (int i = 0; i < partTexts.length; ++i) {
                partIds[i] = Integer.parseInt(partTexts[i]);
            }
            this.setPartIds(partIds);
        }
        category     = parts[8];
    }
    
    /** Clears the cache of downloaded text. */
    public final void trimCache(int mode) {
        // MODE_TRIM keeps only the block holding currentPos, and MODE_CONSERVATIVE also keeps the
        // block 5000 after it. Any other mode empties the cache. Survivors are read out before
        // clear() and put back afterwards.
        int p1 = 0;
        int p2 = 0;
        String t1 = null;
        String t2 = null;
        
        if ((mode==MODE_TRIM)||(mode==MODE_CONSERVATIVE)) {
            p1 = findBlockStart(currentPos);
            if (p1 != SEARCH_MISS) {
                t1 = (String)pageCache.get(new Integer(p1));
            }
        }
        if (mode == MODE_CONSERVATIVE) {
            p2 = findBlockStart(currentPos) + BLOCK_SIZE;
            if (p2 != SEARCH_MISS) {
                t2 = (String)pageCache.get(new Integer(p2));
            }
        }

        pageCache.clear();

        if (t1 != null) pageCache.put(new Integer(p1), t1);
        if (t2 != null) pageCache.put(new Integer(p2), t2);
    }

    public static final int MODE_TRIM  = 1;
    public static final int MODE_CONSERVATIVE = 2;

    /** Saves the story text, if it's downloaded.
     */
    public final void save(DataOutputStream out)
        throws IOException
    {
        // Writes one record per cached block: story id, start offset, then text. putBlock takes
        // the same offset and text pair when loading. A 5000-character block stays within
        // writeUTF's 65535-byte limit.
        Enumeration keys = pageCache.keys();
        while (keys.hasMoreElements()) {
            int key = ((Integer)keys.nextElement()).intValue();
            out.writeUTF(storyId);
            out.writeInt(key);
            out.writeUTF((String)pageCache.get(new Integer(key)));
            if (ReaderCanvas.showDetails)
                System.out.println("save:" + storyId + "," + key);
        }
    }

    public final void putBlock(int startPos, String blockData) {
      if (ReaderCanvas.showDetails) System.out.println("load:"+storyId+","+startPos);
      pageCache.put(new Integer(startPos), blockData);
    }
    
    public final void vote()
        throws Exception
    {
        // One vote per object. canVote is cleared only after fetch returns without throwing, so a
        // failed vote can be retried.
        if (!canVote) return;

        StoryUtils.fetch("http://www.stories.example/api/vote?id=" + storyId);
        canVote = false;
    }

    public final void shareTwitter(String user, String password)
            throws Exception
        {
            // Credentials are URL-encoded into the query string, and the reply is checked only for
            // a server error prefix.
            byte[] response = StoryUtils.fetch("http://www.stories.example/api/twitter?id=" + storyId
                + "&username=" + StoryUtils.urlEncode(user) + "&password=" + StoryUtils.urlEncode(password));
            String data;
            try { data = new String(response, "UTF-8"); }
            catch (Exception uex) { data = new String(response); }
            StoryUtils.checkError(data);
        }
}
