/*
 * Creates the store directory from the first argument, opens a store named "example" there, and
 * runs insert, get, update, delete and iteration in turn, printing each result.
 */
import com.lanrotra.inkwell.Inkwell;
import java.io.File;

/**
 * Uses a store as a caller does: java -cp target/classes example/Example.java DIRECTORY
 */
public class Example {

  public static void main(String[] _args) {
    // The directory must exist before the constructor runs, since opening a store under a missing
    // root directory fails.
    new File(_args[0]).mkdirs();
    Inkwell inkwell = new Inkwell(_args[0], "example");
    inkwell.insert("alice", "Alice's first note");
    inkwell.insert("bob", "Bob's note");
    System.out.println("get alice: " + inkwell.get("alice"));
    inkwell.update("alice", "Alice's second note");
    System.out.println("get alice after update: " + inkwell.get("alice"));
    System.out.println("delete bob: " + inkwell.delete("bob"));
    // The iterator walks stored contents in write order, so it also yields contents that update
    // later replaced.
    Inkwell.Iterator iterator = inkwell.iterator();
    while (iterator.hasNext()) {
      System.out.println("record: " + iterator.next());
    }
  }
}
