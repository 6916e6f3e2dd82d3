/*
 * Stores string records by appending them to a .jdb file under a root directory, and finds them
 * through an in-memory TreeMap keyed by the last hex digits of each id's SHA-1. insert and update
 * go through writeRecord, which appends a length-prefixed checksum and content, then through
 * createIndex, which adds the new offset to that key's list. get seeks to the newest offset, and
 * readRecord checks the stored checksum before returning the content. The fileContext field is
 * shared: initFile replaces and closes it, so init must reopen it last. Iterator walks every
 * record from offset zero on its own read-only handle.
 */
package com.lanrotra.inkwell;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A simple flat file storage system with an iterator.
 */
public class Inkwell {

  public String rootDirectory;
  public String dbName;
  public String dbFileName;
  public String indexFileName;
  /**
   * Maps each hashed key to the offsets of every record written for it, oldest first; it exists
   * only in memory.
   */
  public TreeMap<String, List<Index>> indexMap;
  public FileContext fileContext;
  /**
   * Together with SHARD_SUFFIX_SIZE this sets the new index file's size: 65536 * 16^2 = 16,777,216
   * bytes.
   */
  public long BUCKET_SIZE_IN_BYTES = 65536; // 64KB
  public int SHARD_SUFFIX_SIZE = 2;
  public int INDEX_LENGTH = 10;
  public int BUCKET_HEADER_LONG_SIZE = 4;
  public int INDEX_HEADER_BYTE_SIZE = 1;
  public int INDEX_HEADER_BYTE_TYPE = 1;

  /**
   * Creates the db and index file(s)
   */
  public Inkwell(String _rootDirectory, String _fileName) {
    this.rootDirectory = _rootDirectory;
    this.dbName = _fileName;
    this.indexMap = new TreeMap<>();
    this.init();
  }

  private void init() {
    try {
      // The regex strips one trailing separator so it isn't doubled, e.g. root "/data/" and name
      // "users" give "/data/users.jdb".
      this.dbFileName = this.rootDirectory.replaceAll(File.separator + "$", "") + File.separator + this.dbName + ".jdb";
      final File dbFile = this.createFile(this.dbFileName);

      this.indexFileName = this.rootDirectory.replaceAll(File.separator + "$", "") + File.separator + this.dbName + ".idx";
      final File indexFile = this.createFile(this.indexFileName);

      // createFile only builds a File object, so exists() here checks the disk; initFile with size
      // 0 creates an empty db file.
      if (!dbFile.exists()) {
        this.initFile(this.dbFileName, 0);

        if (indexFile.exists()) {
          // TODO: create backup for old index
          indexFile.delete();
          // An index file left without its db file is deleted and recreated at the full shard
          // size; setLength leaves the new bytes' contents undefined.
          this.initFile(this.indexFileName, this.BUCKET_SIZE_IN_BYTES * (long) Math.pow(16, this.SHARD_SUFFIX_SIZE));
        }
      } else {
        //TODO: do reIndex with existing db file
        if (!indexFile.exists()) {
          this.reIndex();
        }
      }
      // The initFile calls above overwrite and close the shared fileContext field, so this
      // read-write handle on the db file has to be opened after them; get and insert use it.
      this.fileContext = new FileContext(this.createFile(this.dbFileName), "rw");
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  public File createFile(String _fileName) {
    return new File(_fileName);
  }

  public void reIndex() {
    // TODO: iterate over existing entries and rebuild index and index file
  }

  /**
   * Uses the shared fileContext field rather than a local, and the finally block closes it even
   * when setLength fails.
   */
  private void initFile(String _fileName, long _size) {
    try {
      fileContext = new FileContext(this.createFile(_fileName), "rw");
      fileContext.initFile(_size);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      if (fileContext != null) {
        fileContext.close();
      }
    }
  }

  /**
   * Ids whose hashes end in the same 10 hex digits share one key, so they read from the same list.
   */
  public String get(String _id) {
    List<Index> indexList = this.indexMap.get(this.generateIndex(_id, this.INDEX_LENGTH));
    // The list's last entry is the id's newest record; -1 marks null content, which wrote nothing.
    if (indexList == null || indexList.get(indexList.size() - 1).getPointer() < 0) {
      return "";
    }
    // Moving the shared pointer here is harmless to writes, because writeRecord seeks to the
    // file's end before each append.
    this.fileContext.seek(indexList.get(indexList.size() - 1).getPointer());
    return this.readRecord(this.fileContext);
  }

  /**
   * A later get for this id returns "".
   */
  public boolean delete(String _id) {
    // Only the key is dropped; the record stays in the file.
    return this.indexMap.remove(this.generateIndex(_id, this.INDEX_LENGTH)) != null;
  }

  /**
   * The record is written before the index entry, so a failed write leaves the index unchanged;
   * null content indexes pointer -1.
   */
  public void insert(String _id, String _content) {
    long pointer = this.writeRecord(_content);
    this.createIndex(_id, pointer);
  }

  /**
   * Nothing is overwritten: a new record is appended and its offset becomes the list's last entry,
   * while older offsets stay in the list.
   */
  public void update(String _id, String _content) {
    this.insert(_id, _content);
  }

  /**
   * Layout is: checksum length (8 bytes), SHA-1 hex checksum, content length (8 bytes), content
   * bytes. For "hi" that is (8+40)+(8+2) = 58 bytes, written at the returned offset.
   */
  private long writeRecord(String _content) {
    long pointer = -1;
    if (_content != null) {
      try {
        pointer = fileContext.length();
        // Seeking to the end is needed because an earlier get may have left the pointer inside the
        // file.
        fileContext.seek(pointer);

        String checkSum = this.hash("SHA1", _content);
        byte[] contentBytes = _content.getBytes();

        // checkSum.length() equals its byte count because hex digits are one byte each; content is
        // encoded with the platform default charset, which readRecord decodes with too.
        ByteBuffer byteBuffer = ByteBuffer.allocate((Long.BYTES + checkSum.length()) + (Long.BYTES + contentBytes.length));
        byteBuffer.putLong(checkSum.length());
        byteBuffer.put(checkSum.getBytes());
        byteBuffer.putLong(contentBytes.length);
        byteBuffer.put(contentBytes);

        fileContext.writeBytes(byteBuffer.array());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }
    return pointer;
  }

  /**
   * Keys the entry by generateIndex, so the same id always lands in the same list.
   */
  private Index createIndex(String _id, long _pointer) {
    String indexString = this.generateIndex(_id, this.INDEX_LENGTH);
    Index index = new Index(indexString, _pointer);

    List<Index> indexList = this.indexMap.get(indexString);
    // The new Index is added to the key's list, so its last entry is the newest pointer.
    if (indexList == null) {
      index.setPointer(_pointer);
      indexList = new ArrayList<>();
      this.indexMap.put(indexString, indexList);
    }
    indexList.add(index);
    return index;
  }

  public String hash(String _hashAlgorithm, String _message) {
    byte[] digest = null;
    try {
      // Upper-casing lets "sha1" resolve; an unknown algorithm surfaces as a RuntimeException.
      MessageDigest messageDigest = MessageDigest.getInstance(_hashAlgorithm.toUpperCase());
      digest = messageDigest.digest(_message.getBytes());
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
    return this.bytesToHex(digest);
  }

  /**
   * Each byte gives two lowercase hex digits, high nibble first, so a 20-byte SHA-1 becomes 40
   * characters.
   */
  public static String bytesToHex(byte[] b) {
    char[] hexDigit = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    StringBuffer buf = new StringBuffer();
    for (byte aB : b) {
      // Masking with 0x0f drops sign extension: byte -1 (0xff) shifts to -1, masks to 15 and gives
      // "ff".
      buf.append(hexDigit[(aB >> 4) & 0x0f]);
      buf.append(hexDigit[aB & 0x0f]);
    }
    return buf.toString();
  }

  public String generateIndex(String _id, int _length) {
    String hash = this.hash("SHA1", _id);
    // A hash longer than _length keeps its last _length characters; otherwise all but the first
    // are kept. A 40-character SHA-1 with INDEX_LENGTH 10 keeps the last 10; with _length 50 it
    // keeps 39.
    int length = (hash.length() > _length) ? _length : (hash.length() - 1);
    return hash.substring(hash.length() - length, hash.length());
  }

  /**
   * Plain holder of a range and its Index list; the three-argument constructor replaces the fresh
   * empty list with the one given.
   */
  public class Bucket implements com.lanrotra.inkwell.Bucket{
    private long start;
    private long end;
    private List<com.lanrotra.inkwell.Index> indexList;

    @Override
    public long getStart() {
      return this.start;
    }

    @Override
    public long getEnd() {
      return this.end;
    }

    @Override
    public List<com.lanrotra.inkwell.Index> getIndexList() {
      return this.indexList;
    }

    @Override
    public void setStart(long _start) {
      this.start = _start;
    }

    @Override
    public void setEnd(long _end) {
      this.end = _end;
    }

    @Override
    public void setIndexList(List<com.lanrotra.inkwell.Index> _indexList) {
      this.indexList = _indexList;
    }

    public Bucket(long _start, long _end) {
      this.start = _start;
      this.end = _end;
      this.indexList = new ArrayList<>();
    }

    public Bucket(long _start, long _end, List<com.lanrotra.inkwell.Index> _indexList) {
      this(_start, _end);
      this.indexList = _indexList;
    }
  }

  /**
   * Pairs a hashed key with a record's file offset, where -1 means no record was written.
   */
  class Index implements com.lanrotra.inkwell.Index {
    private String id;
    private long pointer;

    @Override
    public String getId() {
      return id;
    }

    @Override
    public long getPointer() {
      return pointer;
    }

    @Override
    public void setId(String _id) {
      id = _id;
    }

    @Override
    public void setPointer(long _pointer) {
      pointer = _pointer;
    }

    //TODO: implement equals and hashCode

    public Index(final String _id, final long _pointer) {
      this.id = _id;
      this.pointer = _pointer;
    }
  }

  /**
   * TODO: implement buffers
   */
  class FileContext {
    private RandomAccessFile file;


    public FileContext(File _file, String _permissions) {
      try {
        file = new RandomAccessFile(_file, _permissions);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    public void initFile(long _size) {
      try {
        file.setLength(_size);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    public void seek(long _pointer) {
      try {
        file.seek(_pointer);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    public long getFilePointer() {
      try {
        return file.getFilePointer();
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    public long length() {
      try {
        return file.length();
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    public long readLong() {
      try {
        return file.readLong();
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    public void writeLong(long _long) {
      try {
        file.writeLong(_long);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    public String read(byte[] _byteArray) {
      try {
        file.read(_byteArray);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
      // Bytes are decoded with the platform default charset, matching how writeRecord encoded
      // them.
      return new String(_byteArray);
    }

    public void writeChars(String _string) {
      try {
        file.writeChars(_string);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    public void writeBytes(byte[] _byteArray) {
      try {
        file.write(_byteArray);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    /**
     * Any failure while closing is swallowed, so close never throws.
     */
    public void close() {
      try {
        file.close();
      } catch (Throwable t) {
        // we currently don't need to do anything
      }
    }
  }

  /**
   * Reads from the handle's current position and leaves it just past the record, which the
   * Iterator relies on to reach the next one; a checksum that differs from the SHA-1 of the
   * decoded content throws.
   */
  private String readRecord(FileContext _fileContext) {
    long length = _fileContext.readLong();
    byte[] checkSumBytes = new byte[(int) length];
    String checkSum = _fileContext.read(checkSumBytes);
    length = _fileContext.readLong();
    byte[] contentBytes = new byte[(int) length];
    String content = _fileContext.read(contentBytes);
    String matchCheckSum = this.hash("SHA1", content);
    if (!checkSum.equals(matchCheckSum)) {
      throw new RuntimeException("Content corrupted: checksums do not match");
    }
    return content;
  }

  /**
   * Each call opens a new read-only handle positioned at offset zero, independent of the shared
   * fileContext.
   */
  public Iterator iterator() {
    return new Iterator(this.dbFileName);
  }

  public class Iterator implements java.util.Iterator {

    private FileContext fileContext;

    Iterator(String _dbFileName) {
      fileContext = new FileContext(Inkwell.this.createFile(_dbFileName), "r");
    }

    @Override
    public Object next() {
      return Inkwell.this.readRecord(this.fileContext);
    }

    @Override
    public boolean hasNext() {
      // Since next leaves the position at the end of the record just read, this walks records back
      // to back until the file's length; null content wrote nothing and so never appears.
      return this.fileContext.getFilePointer() < this.fileContext.length();
    }

    @Override
    public void remove() {
      throw new RuntimeException("Remove not implemented for this iterator");
    }
  }

}
