package com.lanrotra.inkwell;

/**
 * Pairs an id with a pointer; Inkwell stores a record's starting byte offset as the pointer.
 */
public interface Index {
  /**
   * Gets the internal id for use within the index
   */
  public String getId();

  /**
   * Gets the pointer to the location of the data
   */
  public long getPointer();

  /**
   * Sets the internal id for use within the index
   */
  public void setId(final String _id);

  /**
   * Sets the pointer to the location of the data
   */
  public void setPointer(final long _pointer);
}
