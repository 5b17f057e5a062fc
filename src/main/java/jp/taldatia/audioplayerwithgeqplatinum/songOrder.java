/*
 * Keeps song playback orders on external storage: named lists of song IDs in numbered binary
 * files, a text file holding the current list number, and a file holding a shuffle permutation.
 * List numbers become file paths through makeSortOrderFname. loadOrderByFname and saveOrder read
 * and write the same big-endian layout: version, name length, name bytes, songOrder count and
 * entries, then every remaining integer as ID. The fields ID, orderNum, ListName and songOrder are
 * shared by all methods. The shuffle accessors load or generate orderNum on demand, and
 * execOrderShuffle loads the current list first when ID is still null.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

class songOrder {

 /**
  * Base directory, created before every write; all other paths sit under it.
  */
 private final String mdname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum";
 private final String pfname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum/wGEQsongOrderCur.dat";
 private final String ShuffleFname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum/wGEQsongOrderShuffle.dat";
 private final String orderDname = "/sdcard/jp.taldatia.audioplayerwithgeqplatinum/songOrder";
 private final String orderLeafHead = "order";
 /**
  * Each list file is orderHead plus an eight-digit number plus orderExt, so number 42 gives
  * .../songOrder/order00000042.dat.
  */
 private final String orderHead = orderDname + "/" + orderLeafHead;
 private final String orderExt = ".dat";

 /**
  * Every stored integer takes exactly four bytes.
  */
 private final int idBytesLen = 4;
 /**
  * Caps one chunked read or write, the bytes read from the current-number file, and the list name
  * length.
  */
 private final int buffLen = 16 * 1024;
 /**
  * loadOrderByFname rejects any file whose first integer differs from this.
  */
 private final int fileVersion = 1001;

 // index == character code for printable ASCII
 private final String all = "                                 "
  + "!"
  + "\""
  + "#"
  + "$"
  + "%"
  + "&"
  + "'"
  + "("
  + ")"
  + "*"
  + "+"
  + ","
  + "-"
  + "."
  + "/"
  + "0"
  + "1"
  + "2"
  + "3"
  + "4"
  + "5"
  + "6"
  + "7"
  + "8"
  + "9"
  + ":"
  + ";"
  + "<"
  + "="
  + ">"
  + "?"
  + "@"
  + "A"
  + "B"
  + "C"
  + "D"
  + "E"
  + "F"
  + "G"
  + "H"
  + "I"
  + "J"
  + "K"
  + "L"
  + "M"
  + "N"
  + "O"
  + "P"
  + "Q"
  + "R"
  + "S"
  + "T"
  + "U"
  + "V"
  + "W"
  + "X"
  + "Y"
  + "Z"
  + "["
  + "\\"
  + "]"
  + "^"
  + "_"
  + "`"
  + "a"
  + "b"
  + "c"
  + "d"
  + "e"
  + "f"
  + "g"
  + "h"
  + "i"
  + "j"
  + "k"
  + "l"
  + "m"
  + "n"
  + "o"
  + "p"
  + "q"
  + "r"
  + "s"
  + "t"
  + "u"
  + "v"
  + "w"
  + "x"
  + "y"
  + "z"
  + "{"
  + "|"
  + "}"
  + "~"
  + " "
 ;

 /**
  * Sentinel returned when no list number, ID or position exists; loadOrderForCurrent also stores
  * it as the only ID of a placeholder list.
  */
 public static final int ALL_SONG_LIST = -1;
 
 /**
  * Song IDs of the loaded list, taken from all integers after the songOrder block, or set by
  * setOrder.
  */
 private int[] ID = null;
 /**
  * Shuffle table; when built by execOrderShuffle it is a permutation of 0..ID.length-1, and it is
  * persisted in ShuffleFname.
  */
 private int[] orderNum = null;
 private String ListName = null;
 private int version = 0;
 /**
  * Deduplicated ordering stored ahead of the ID block in each list file.
  */
 private int[] songOrder = null;

 /**
  * Reads up to buffLen bytes of decimal text and parses them; a file holding "7" gives 7, while a
  * missing, empty or unparseable file gives 0.
  */
 public int getCurrentOrderNum()
 {
  int curOrderNum = 0;
  byte[] buffer = new byte[buffLen];
  while(true)
  {
   FileInputStream input = null;
   int length = 0;
   // available() serves as the file size; each failure breaks out of the single-pass loop instead
   // of returning.
   try { input = new FileInputStream(pfname); length = input.available(); } catch(IOException e) { break; }
   if (input == null) break;
   if (length > 0)
   {
    if (length > buffLen) length = buffLen;
    if (readFile(input, buffer, 0, length))
    {
     String s = "";
     // Bytes with no entry in the character table add nothing to the text.
     for(int i=0;i<length;i++) s += fromCharCode(buffer[i]);
     try { curOrderNum = Integer.parseInt(s); } catch (NumberFormatException nfe) {};
    }
   }
   try { input.close(); } catch (IOException e) {}
   break;
  }
  return(curOrderNum);
 }

 /**
  * Overwrites the file with the decimal text of the number; write and close failures are ignored.
  */
 public void setCurrentOrderNum(int curOrderNum)
 {
  String s = String.format("%d", curOrderNum);

  // Creates the base directory first because FileOutputStream cannot create missing directories.
  makedir(mdname);
  while(true)
  {
   int length = 0;
   if (s != null) length = s.length();
   if (length <= 0) break;

   FileOutputStream output = null;
   try { output = new FileOutputStream(pfname); } catch(IOException e) { break; }
   if (output == null) break;
   try { output.write(s.getBytes()); } catch (IOException e) {}
   try { output.close(); } catch (IOException e) {}
   break;
  }
 }

 public String makeSortOrderFname(int curOrderNum)
 {
  String mfname = "";
  mfname += orderHead;
  // Numbers longer than eight digits yield names that getListNum does not recognise.
  mfname += String.format("%08d", curOrderNum);
  mfname += orderExt;
  return(mfname);
 }

 public String getListNameForNew(int newListNum)
 {
  String lname = String.format("New List %d", newListNum);
  return(lname);
 }

 public String getListName()
 {
	return(ListName);
 }

 public void setListName(String s)
 {
  ListName = s;
 }

 public int[] getSongOrder()
 {
  return(songOrder);
 }

 /**
  * Stores a deduplicated copy, so null or empty input leaves songOrder null.
  */
 public void setSongOrder(int[] SongOrder)
 {
  songOrder = getRightSongOrder(SongOrder);
 }

 /**
  * Compares both arrays after deduplication; two null or empty arrays match, and [1,2,2] matches
  * [1,2].
  */
 public boolean sameSongOrder(int[] so1, int[] so2)
 {
  boolean rtn = false;
  int[] wso1 = getRightSongOrder(so1);
  int[] wso2 = getRightSongOrder(so2);
  int wsolen1 = (wso1 != null ? wso1.length : 0);
  int wsolen2 = (wso2 != null ? wso2.length : 0);
  while(true)
  {
   if (wsolen1 != wsolen2) break;
   rtn = true;
   if (wsolen1 > 0)
   {
    for(int i=0;i<wsolen1;i++)
    {
     if (wso1[i] != wso2[i]) { rtn = false; break; }
    }
   }
   break;
  }
  return(rtn);
 }

 /**
  * Keeps the first occurrence of each value in its original order, checking each element against
  * those already kept. For example, [3,1,3,2,1] becomes [3,1,2]. Null or empty input returns null,
  * and any other input returns a new array.
  */
 public int[] getRightSongOrder(int[] SongOrder)
 {
  int soo[] = null;
  int songOrderCnt = (SongOrder != null ? SongOrder.length : 0);
  while(true)
  {
   if (songOrderCnt <= 0) break;
   int[] so = new int[songOrderCnt];
   int i,j,n;
   n = 0;
   so[n++] = SongOrder[0];
   for(i=1;i<songOrderCnt;i++)
   {
    boolean chk = false;
    for(j=0;j<n;j++)
    {
     if (so[j] == SongOrder[i])
     {
      chk = true;
      break;
     }
    }
    if (chk == false)
    {
     so[n++] = SongOrder[i];
    }
   }
   songOrderCnt = n;
   soo = new int[songOrderCnt];
   for(i=0;i<songOrderCnt;i++) soo[i] = so[i];
   break;
  }
  return(soo);
 }

 /**
  * Reads only the header; loadOrderByFname also clears ID and version, so calling this discards
  * the loaded IDs.
  */
 public String inqOrderListNameByFname(String mfname)
 {
  if (!loadOrderByFname(mfname, true))
  {
   ListName = null;
  }
  return(ListName);
 }

 public String inqOrderListName(int curOrderNum)
 {
  ListName = inqOrderListNameByFname(makeSortOrderFname(curOrderNum));
  return(ListName);
 }

 /**
  * Returns true once the header, and for a full load the songOrder count, are read. ID and
  * ListName are cleared first so that a failed load leaves them null. songOrder changes only after
  * its count is read in a full load.
  */
 public boolean loadOrderByFname(String mfname, boolean justHeader)
 {
  byte[] buffer = new byte[buffLen];
  int i;
  boolean rtn = false;
  int length = 0;
  int p = 0;
  int nameLength = 0;
  int songOrderCnt = 0;
  ID = null;
  ListName = null;
  version = 0;
  FileInputStream input = null;
  while(true)
  {
   if (mfname == null) break;
   if (mfname.compareTo("") == 0) break;

   try { input = new FileInputStream(mfname); length = input.available(); } catch(IOException e) { break; }
   if (input == null) break;
   // p is still 0 here, so p+idBytesLen is just four bytes.
   if (length <= 0) break;
   if (!readFile(input, buffer, 0, p+idBytesLen)) break;
   // length tracks the remaining bytes and bounds the name length and the counts below.
   length -= p+idBytesLen;
   version = convertL4A(buffer, p);
   if (version != fileVersion) break;
   if (!readFile(input, buffer, 0, p+idBytesLen)) break;
   length -= p+idBytesLen;
   nameLength = convertL4A(buffer, p);
   if (nameLength <= 0) break;
   // Leaves room for the two zero bytes stored after the name in the buffer.
   if (nameLength > buffLen - p - 2) break;
   if (nameLength > length) break;
   if (!readFile(input, buffer, 0, p+nameLength)) break;
   length -= p+nameLength;
   buffer[p+nameLength+0] = 0;
   buffer[p+nameLength+1] = 0;
   ListName = "";
   // Builds the name one byte at a time through fromCharCode, so bytes outside the table are
   // dropped.
   for(i=0;i<nameLength;i++) ListName += fromCharCode(buffer[p+i]);
   if (!justHeader)
   {
    p = 0;
    if (!readFile(input, buffer, 0, p+idBytesLen)) break;
    length -= p+idBytesLen;
    songOrderCnt = convertL4A(buffer, p);
    // Rejects counts larger than the remaining bytes can hold before allocating; with 40 bytes
    // left, at most 10 entries are accepted.
    if (songOrderCnt < 0 || songOrderCnt > length / idBytesLen) break;
    songOrder = new int [songOrderCnt];
    if (songOrderCnt > 0)
    {
     for(i=0;i<songOrderCnt;i++)
     {
      if (!readFile(input, buffer, 0, p+idBytesLen)) break;
      length -= p+idBytesLen;
      songOrder[i] = convertL4A(buffer, p);
     }
    }
    // Whatever follows songOrder, counted in whole four-byte units, becomes ID; 102 remaining
    // bytes give 25 IDs, and the last 2 bytes are ignored.
    length /= idBytesLen;
    if (length > 0)
    {
     ID = new int [length];
     p = 0;
     i = 0;
     // Reads in chunks of 4096 integers (16384/4), so 5000 IDs take one chunk of 4096 and one of
     // 904.
     int N = buffLen/idBytesLen;
     while(true)
     {
      if (i >= length) break;
      int n = N;
      if (length-i <= n) n = length-i;
      if (!readFile(input, buffer, 0, n*idBytesLen)) break;
      for(int j=0;j<n;j++)
      {
       ID[i] = convertL4A(buffer, (j*idBytesLen)+p);
       i++;
      }
     }
    }
    rtn = true;
   }
   else
   {
    rtn = true;
   }
   break;
  }
  // Every failure breaks out of the loop rather than returning, so the stream is always closed
  // here.
  if (input != null)
  {
   try { input.close(); } catch (IOException e) {}
  }
  buffer = null;
  return(rtn);
 }

 /**
  * When loading fails, installs an unsaved placeholder list: a single ALL_SONG_LIST ID, the name
  * "New List n", and no shuffle table. It still returns false.
  */
 public boolean loadOrderForCurrent()
 {
  int curOrderNum = getCurrentOrderNum();
  boolean rtn = false;
  rtn = loadOrder(curOrderNum);
  if (!rtn)
  {
   ID = new int [1];
   ID[0] = ALL_SONG_LIST;
   orderNum = null;
   ListName = getListNameForNew(curOrderNum);
   version = fileVersion;
  }
  return(rtn);
 }

 public boolean loadOrder(int curOrderNum)
 {
  String mfname = makeSortOrderFname(curOrderNum);
  boolean rtn = false;
  rtn = loadOrderByFname(mfname, false);
  return(rtn);
 }

 public boolean saveOrderForCurrent()
 {
  boolean rtn = false;
  rtn = saveOrder(getCurrentOrderNum());
  return(rtn);
 }

 /**
  * Writes the layout that loadOrderByFname reads. ListName must be non-null because its length is
  * taken unconditionally.
  */
 public boolean saveOrder(int curOrderNum)
 {
  byte[] buffer = new byte[buffLen];
  int i;
  int length;
  boolean rtn = false;
  String mfname = makeSortOrderFname(curOrderNum);
  int p;

  makedir(mdname);
  // The base directory is created before the subdirectory because mkdir creates only one level.
  makedir(orderDname);
  length = (ID != null ? ID.length : 0);
  FileOutputStream output = null;
  while(true)
  {
   try { output = new FileOutputStream(mfname); } catch(IOException e) { break; }
   if (output == null) break;
   p = 0;
   convertB4A(buffer, p, fileVersion);
   if (!writeFile(output, buffer, 0, p+idBytesLen)) break;
   int k = ListName.length();
   p = 0;
   convertB4A(buffer, p, k);
   if (!writeFile(output, buffer, 0, p+idBytesLen)) break;
   p = 0;
   // Writes the name bytes without a terminator; the loader adds its zeros only in memory.
   if (k > 0) if (!writeFile(output, ListName.getBytes(), p, k)) break;
   p = 0;
   int songOrderCnt = 0;
   if (songOrder != null) songOrderCnt = songOrder.length;
   convertB4A(buffer, p, songOrderCnt);
   if (!writeFile(output, buffer, 0, p+idBytesLen)) break;
   // rtn becomes true once the header is written, and the loops below reset it if a write fails.
   rtn = true;
   for(i=0;i<songOrderCnt;i++)
   {
    p = 0;
    convertB4A(buffer, p, songOrder[i]);
    if (!writeFile(output, buffer, 0, p+idBytesLen)) { rtn = false; break; }
   }
   if (!rtn) break;
   // Writes IDs in chunks of the same size the loader reads.
   int N = buffLen/idBytesLen;
   i = 0;
   while(i < length)
   {
    int n = N;
    if (length-i <= n) n = length-i;
    for(int j=0;j<n;j++)
    {
     convertB4A(buffer, j*idBytesLen, ID[i]);
     i++;
    }
    if (!writeFile(output, buffer, 0, n*idBytesLen)) { rtn = false; break; }
   }
   break;
  }
  if (output != null)
  {
   try { output.close(); } catch (IOException e) {}
  }
  buffer = null;

  return(rtn);
 }

 /**
  * Returns false when the file does not exist or cannot be deleted.
  */
 public boolean deleteOrder(int curOrderNum)
 {
  boolean rtn = false;
  String mfname = makeSortOrderFname(curOrderNum);
  File f = new File(mfname);
  if (f.exists())
  {
   rtn = f.delete();
  }
  return(rtn);
 }

 /**
  * Copies the input, so later changes by the caller do not reach ID; empty input leaves ID null.
  * orderNum is not touched and keeps its previous contents.
  */
 public void setOrder(int[] inIDs)
 {
  ID = null;
  int len = (inIDs != null ? inIDs.length : 0);
  while(true)
  {
   if (len <= 0) break;
   ID = new int[len];
   for(int i=0;i<len;i++) ID[i] = inIDs[i];
   break;
  }
 }

 public void setOrderShuffle(int[] inIDs)
 {
  orderNum = null;
  int len = (inIDs != null ? inIDs.length : 0);
  while(true)
  {
   if (len <= 0) break;
   orderNum = new int[len];
   for(int i=0;i<len;i++) orderNum[i] = inIDs[i];
   break;
  }
 }

 /**
  * Returns a copy, or null when no IDs are loaded.
  */
 public int[] getOrder()
 {
  int[] outIDs = null;
  int len = (ID != null ? ID.length : 0);
  while(true)
  {
   if (len <= 0) break;
   outIDs = new int[len];
   for(int i=0;i<len;i++) outIDs[i] = ID[i];
   break;
  }
  return(outIDs);
 }

 /**
  * Wraps songNum modulo the list length: with 5 IDs, 7 gives ID[2] and -1 gives ID[4]. An empty
  * list gives ALL_SONG_LIST.
  */
 public int getIDbyNum(int songNum)
 {
	 int n = ALL_SONG_LIST;
	 int length = (ID != null ? ID.length : 0);
	 while(true)
	 {
		 if (length <= 0) break;
		 int i;
		 i = songNum % length;
		 if (i < 0) i += length; // for negative number
		 n = ID[i];
		 break;
	 }
	 return(n);
 }

 /**
  * Loads the shuffle table from file, or generates one, when none is in memory, then returns the
  * orderNum entry at songNum modulo its length. Negative entries are skipped forward or backward,
  * wrapping around, for at most length steps. When songNum is at or past the last position, a new
  * shuffle is made after the read; with length 4 and songNum 3, orderNum[3] is returned and then
  * the table is reshuffled.
  */
 public int getIDbyNumShuffle(int songNum, boolean callByNext)
 {
	 int n = ALL_SONG_LIST;
	 if (orderNum == null)
	 {
		 loadOrderShuffle();
		 if (orderNum == null) execOrderShuffle();
	 }
	 
	 int length = (orderNum != null ? orderNum.length : 0);
	 while(true)
	 {
		 if (length <= 0) break;

		 boolean zeroCross = false;
		 if (songNum >= length-1) zeroCross = true;
		 int i,j;
		 i = songNum % length;
		 if (i < 0) i += length; // for negative number
		 for(j=0;j<length;j++) // skip negative entries in the direction of travel
		 {
		  n = orderNum[i];
		  if (n >= 0) break;
		  if (callByNext) i++;
		  else i--;
		  if (i >= length) i = 0;
		  else if (i < 0) i = length - 1;
		 }
		 if (zeroCross == true)
		 {
	    	execOrderShuffle();
		 }
		 break;
	 }
	 return(n);
 }
 
 /**
  * Inverse lookup: returns the position j whose entry equals songNum modulo the length, or
  * ALL_SONG_LIST if none does. With orderNum [2,0,1] and songNum 0, the result is 1.
  */
 public int getSongNumShuffle(int songNum)
 {
	 int n = ALL_SONG_LIST;
	 if (orderNum == null)
	 {
		 loadOrderShuffle();
	 }
	 int length = getIDlengthShuffle();
	 if (length <= 0)
	 {
		 execOrderShuffle();
	 }
	 length = (orderNum != null ? orderNum.length : 0);
	 while(true)
	 {
		 if (length <= 0) break;
		 int i,j;
		 i = songNum % length;
		 if (i < 0) i += length; // for negative number
		 n = ALL_SONG_LIST;
		 for(j=0;j<length;j++)
		 {
			 if (orderNum[j] == i)
			 {
				 n = j;
				 break;
			 }
		 }
		 break;
	 }
	 return(n);
 }

 public int getIDlength()
 {
	 return(ID != null ? ID.length : 0);
 }
 
 public int getIDlengthShuffle()
 {
	 return(orderNum != null ? orderNum.length : 0);
 }

 /**
  * The file is raw four-byte integers with no header, and the count comes from available()/4. A
  * missing file leaves orderNum null.
  */
 public void loadOrderShuffle()
 {
  byte[] buffer = new byte[buffLen];
  int i;
  int p;
  int length = 0;
  orderNum = null;
  FileInputStream input = null;
  while(true)
  {
   try
   {
    input = new FileInputStream(ShuffleFname);
    length = input.available();
    if (input == null) break;
   } catch(IOException e) { return; }
   length /= idBytesLen;
   if (length <= 0) break;
   orderNum = new int [length];
   p = 0;
   i = 0;
   int N = buffLen/idBytesLen;
   while(true)
   {
    if (i >= length) break;
    int n = N;
    if (length-i <= n) n = length-i;
    if (!readFile(input, buffer, 0, n*idBytesLen)) break;
    for(int j=0;j<n;j++)
    {
     orderNum[i] = convertL4A(buffer, (j*idBytesLen)+p);
     i++;
    }
   }
   break;
  }
  if (input != null)
  {
   try { input.close(); } catch (IOException e) {}
  }
 }

 /**
  * A null table produces an empty file, replacing any previous shuffle.
  */
 public void saveOrderShuffle()
 {
  byte[] buffer = new byte[buffLen];
  int i;
  int length = 0;
  makedir(mdname);
  length = (orderNum != null ? orderNum.length : 0);
  FileOutputStream output = null;
  while(true)
  {
   try
   {
    output = new FileOutputStream(ShuffleFname);
   } catch(IOException e) { break; }
   if (output == null) break;
   int N = buffLen/idBytesLen;
   i = 0;
   while(i < length)
   {
    int n = N;
    if (length-i <= n) n = length-i;
    for(int j=0;j<n;j++)
    {
     convertB4A(buffer, j*idBytesLen, orderNum[i]);
     i++;
    }
    if (!writeFile(output, buffer, 0, n*idBytesLen)) break;
   }
   break;
  }
  if (output != null)
  {
   try { output.close(); } catch (IOException e) {}
  }
  buffer = null;
 }
 
 /**
  * Builds a random permutation of indices into ID by drawing without replacement. Each pick m
  * moves the last pool entry into the gap, and the pool shrinks by one. With pool [0,1,2] and m=1,
  * orderNum[0]=1 and the pool becomes [0,2]. The result is always saved, even when empty.
  */
 public void execOrderShuffle()
 {
	int i;
	int srcSize;
	if (ID == null)
	{
		loadOrderForCurrent();
	}
	srcSize = (ID != null ? ID.length : 0);
	orderNum = null;
	while(true)
	{
		if (srcSize <= 0) break;
		int[] shuffleID = new int[srcSize];
		for(i=0;i<srcSize;i++) shuffleID[i] = i;
		orderNum = new int[srcSize];
		Random rand = new Random();
		int n = srcSize;
		int m = 0;
		for(i=0;i<srcSize;i++) 
		{
			// Adds the random value to the previous m and reduces it modulo the pool size; the
			// correction below makes negative sums non-negative.
			m = (m+rand.nextInt()) % n;
			if (m < 0) m += n;
			orderNum[i] = shuffleID[m];
			n--;
			shuffleID[m] = shuffleID[n];
		}
		break;
	}
	saveOrderShuffle(); // persist the new shuffle order
 }

 /**
  * Returns the lowest number with no list file, starting from 0, or ALL_SONG_LIST when storage is
  * not mounted.
  */
 public int getNewListNum()
 {
  int i;
  int newListNum = ALL_SONG_LIST;
  while(true)
  {
   if (!mediaMounted()) break;
   for(i=0;i<100000000;i++)
   {
    String fname = makeSortOrderFname(i);
    File f = new File(fname);
    if (f.exists() != true) { newListNum = i; break; }
   }
   break;
  }
  return(newListNum);
 }

 /**
  * Parses list numbers from the directory listing, packs the valid ones at the front and fills the
  * rest with ALL_SONG_LIST. The order follows listFiles. Returns null when storage is unmounted,
  * the directory is absent or it is empty.
  */
 public int[] getOrderNums()
 {
  int[] nums = null;
  while(true)
  {
	if (!mediaMounted()) break;
	File f = new File(orderDname);
	if (f.isDirectory() != true) break;
	File[] files = f.listFiles();
	int cnt = (files != null ? files.length : 0);
    if (cnt <= 0) break;
    nums = new int[cnt]; 
    if (nums == null) break;
    int n = 0;
    int i,nn;
    for(i=0;i<cnt;i++)
    {
     String fname = files[i].getName();
     nn = getListNum(fname);
     nums[n] = nn;
     if (nn >= 0) n++;
    }
    for(i=n;i<cnt;i++)
    {
     nums[i] = ALL_SONG_LIST;
    }
    break;
  }
  return(nums);
 }
 
 /**
  * Scans the listing from its end and returns the first valid number found, or 0 when there is
  * none.
  */
 public int getFirstExistOrderNum()
 {
	  int nn;
	  int existListNum = 0;
	  while(true)
	  {
		if (!mediaMounted()) break;
		File f = new File(orderDname);
		if (f.isDirectory() != true) break;
		File[] files = f.listFiles();
		int cnt = files.length;

	    for(int i=cnt-1;i>=0;i--)
	    {
	     String fname = files[i].getName();
	     nn = getListNum(fname);
	     if (nn >= 0)
	     {
	      existListNum = nn;
	      break;
	     }
	    }
	    break;
	  }
	return(existListNum);
 }
 
 /**
  * Checks only lengths: "order" + eight characters + a four-character extension. The prefix and
  * extension text are not compared, so "order00000042.dat" gives 42 and any parse failure gives
  * ALL_SONG_LIST.
  */
 public int getListNum(String fname)
 {
  int n;
  int nn;
  String ns;
  int existListNum = ALL_SONG_LIST;
  while(true)
  {
   if (fname == null) break;
   n = orderLeafHead.length();
   nn = fname.length() - orderExt.length();
   if (nn - n != 8) break;
   ns = fname.substring(n,nn);
   try { existListNum = Integer.parseInt(ns); } catch (NumberFormatException nfe) {};
   break;
  }
  return(existListNum);
 }

 public boolean mediaMounted()
 {
  boolean rtn = false;
  String state = Environment.getExternalStorageState();
  if (Environment.MEDIA_MOUNTED.equals(state))
  {
   rtn = true;
  }
  return(rtn);
 }

 /**
  * Succeeds only when a single read returns exactly count bytes; a short read counts as failure.
  */
 private boolean readFile(FileInputStream in,byte[] buffer,int offset,int count)
 {
  boolean rtn = false;
  try { if (in.read(buffer,offset,count) == count) rtn = true; } catch (IOException e) {rtn = false;}
  return(rtn);
 }
 private boolean writeFile(FileOutputStream out,byte[] buffer,int offset,int count)
 {
  boolean rtn = false;
  try { out.write(buffer,offset,count); rtn = true; } catch (IOException e) {rtn = false;}
  return(rtn);
 }
 private boolean makedir(String dname)
 {
  boolean rtn = false;
  File f = new File(dname);
  rtn = f.mkdir();
  return(rtn);
 }
 /**
  * Big-endian: 258 becomes the bytes 00 00 01 02.
  */
 private void convertB4A(byte[] buffer, int p, int l)
 { // writes big endian
  buffer[p+0] = (byte)((l >> 24) & 0xff);
  buffer[p+1] = (byte)((l >> 16) & 0xff);
  buffer[p+2] = (byte)((l >> 8) & 0xff);
  buffer[p+3] =  (byte)(l & 0xff);
 }
 /**
  * Masking each byte with 0xff stops sign extension, so a byte 0xFF adds 255 and not -1.
  */
 private int convertL4A(byte[] buffer, int p)
 { // reads big endian
  int l = (buffer[p+0] & 0xff) << 24;
  l += (buffer[p+1] & 0xff) << 16;
  l += (buffer[p+2] & 0xff) << 8;
  l += (buffer[p+3] & 0xff);
  return(l);
 }

 /**
  * Bytes of 0x80 and above are negative in Java, so they and any codes beyond the table give an
  * empty string.
  */
 public String fromCharCode(byte code)
 {
  String s = "";
  if (code >= 0)
  {
   if (code < all.length())
   {
    s += all.charAt(code);
   }
  }
  return(s);
 }
}
