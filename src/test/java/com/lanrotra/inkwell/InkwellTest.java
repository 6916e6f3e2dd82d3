/*
 * JUnit tests that check an Inkwell store through its public calls and through the files it
 * writes. Each test opens a store named "store" in a fresh temporary folder and writes to it with
 * insert, update or delete. The tests then check the results with get, the iterator, file lengths
 * and a byte edited on disk.
 */
package com.lanrotra.inkwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InkwellTest {

  /**
   * Gives each test a new empty directory, so no test sees another test's store files.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Inkwell open() {
    return new Inkwell(this.folder.getRoot().getPath(), "store");
  }

  @Test
  public void opensStoreFiles() throws Exception {
    // Pre-creating an empty index file shows that opening resizes an existing index to the full
    // 16777216 bytes (2^24); the trailing separator on the root path is accepted.
    new File(this.folder.getRoot(), "store.idx").createNewFile();
    new Inkwell(this.folder.getRoot().getPath() + File.separator, "store");
    assertTrue(new File(this.folder.getRoot(), "store.jdb").exists());
    assertEquals(16777216L, new File(this.folder.getRoot(), "store.idx").length());
    try {
      new Inkwell(new File(this.folder.getRoot(), "missing").getPath(), "store");
      fail("a missing root directory must fail");
    } catch (RuntimeException e) {
      // expected
    }
  }

  @Test
  public void iteratesRecordsInInsertionOrder() {
    Inkwell inkwell = this.open();
    inkwell.insert("a", "hi");
    // One record with content "hi" makes the data file 58 bytes long; inserting null content
    // leaves it at 58, so no record is written and the iterator later returns only two contents.
    assertEquals(58L, new File(inkwell.dbFileName).length());
    inkwell.insert("b", null);
    assertEquals(58L, new File(inkwell.dbFileName).length());
    inkwell.insert("c", "there");
    Inkwell.Iterator iterator = inkwell.iterator();
    assertEquals("hi", iterator.next());
    assertEquals("there", iterator.next());
    assertFalse(iterator.hasNext());
    try {
      iterator.remove();
      fail("remove must throw");
    } catch (RuntimeException e) {
      // expected
    }
  }

  @Test
  public void alteredRecordIsCorrupted() throws Exception {
    Inkwell inkwell = this.open();
    inkwell.insert("a", "hi");
    try (RandomAccessFile file = new RandomAccessFile(inkwell.dbFileName, "rw")) {
      // Byte 57 is the last byte of the single 58-byte record, and changing it must make reading
      // fail with a "Content corrupted" message.
      file.seek(57);
      file.write('o');
    }
    try {
      inkwell.iterator().next();
      fail("an altered record must be refused");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().startsWith("Content corrupted"));
    }
  }

  @Test
  public void keysAreSha1Tails() {
    Inkwell inkwell = this.open();
    // This is the standard SHA-1 test vector for "abc"; generateIndex keeps its last 10 hex
    // characters as the key.
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", inkwell.hash("SHA1", "abc"));
    assertEquals("6c9cd0d89d", inkwell.generateIndex("abc", 10));
  }

  @Test
  public void getsRecordById() {
    Inkwell inkwell = this.open();
    inkwell.insert("a", "first");
    inkwell.insert("b", "second");
    inkwell.insert("empty", null);
    assertEquals("first", inkwell.get("a"));
    assertEquals("second", inkwell.get("b"));
    // An unknown id and an id inserted with null content both read back as the empty string, not
    // null.
    assertEquals("", inkwell.get("unknown"));
    assertEquals("", inkwell.get("empty"));
  }

  @Test
  public void getSeesUpdate() {
    Inkwell inkwell = this.open();
    inkwell.insert("a", "old");
    inkwell.update("a", "new");
    assertEquals("new", inkwell.get("a"));
    // Update adds a second record rather than overwriting, so get returns the new content and the
    // iterator still yields both.
    Inkwell.Iterator iterator = inkwell.iterator();
    assertEquals("old", iterator.next());
    assertEquals("new", iterator.next());
    assertFalse(iterator.hasNext());
  }

  @Test
  public void deletesId() {
    Inkwell inkwell = this.open();
    inkwell.insert("a", "hi");
    assertTrue(inkwell.delete("a"));
    // A second delete of the same id returns false because nothing is left to remove.
    assertFalse(inkwell.delete("a"));
    assertEquals("", inkwell.get("a"));
  }
}
