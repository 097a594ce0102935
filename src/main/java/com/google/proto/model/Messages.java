/*
 * Defines protobuf nano message classes: a Bundle holding a repeated list of Record messages, each
 * Record carrying optional Label sub-messages, strings, an int, flags and two repeated lists of
 * Attribute messages. Every class follows one cycle: the constructor calls reset to set defaults,
 * writeTo emits fields in ascending field-number order, mostly skipping default values, and
 * computeSerializedSize counts the bytes writeTo would emit under the same conditions. readFrom,
 * reached through mergeFrom, dispatches on wire tags and merges into the current object. Shared
 * zero-length arrays from emptyArray stand in for empty repeated fields until parsing replaces
 * them.
 */
package com.google.proto.model;

import com.google.protobuf.nano.WireFormatNano;

/**
 * Groups the four message classes as nested types; the interface itself declares no methods.
 */
public interface Messages {

  /**
   * Top-level container whose only field is a repeated Record under field number 1; null slots in
   * items are skipped both on write and in the size.
   */
  public final static class Bundle extends com.google.protobuf.nano.MessageNano {

    // field 1
    public Record[] items;

    /**
     * Delegates to readFrom so the runtime's merge entry point gets the typed parsing; fields
     * already set are kept or appended to, not cleared first.
     */
    @Override
    public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return readFrom(input);
    }

    public Bundle() {
      // Defaults are set through reset so the constructor and later reuse share one definition of
      // an empty message.
      reset();
    }

    public Bundle reset() {
      // Points at the shared zero-length array; readFrom always builds a new array rather than
      // writing into this one, so the shared instance is never modified.
      items = Record.emptyArray();
      // -1 marks the cached serialized size as unknown, so the next size query recomputes it after
      // the fields change.
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // Each element is written as its own field-1 entry; the length check skips empty arrays and
      // the null check lets gaps exist without throwing.
      if (items != null && items.length > 0) {
        for (int i = 0; i < items.length; i++) {
          Record element = items[i];
          if (element != null) {
            output.writeMessage(1, element);
          }
        }
      }
      // Appends whatever the base class contributes after the known fields.
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Starts from the base class's count so the total matches what writeTo emits, including its
      // trailing super call.
      int size = super.computeSerializedSize();
      if (items != null && items.length > 0) {
        for (int i = 0; i < items.length; i++) {
          Record element = items[i];
          if (element != null) {
            // Each element costs its tag, its length prefix and its body, as computeMessageSize
            // reports; the conditions mirror writeTo exactly so the two never disagree.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                .computeMessageSize(1, element);
          }
        }
      }
      return size;
    }

    public Bundle readFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
      int tag;
      // readTag returns 0 at end of input, which ends the loop and finishes the message.
      while ((tag = input.readTag()) != 0) {
        switch (tag) {
          default:
            // Unrecognised tags are skipped; parseUnknownField returns false on an end-group tag,
            // which stops parsing here and hands control back to the enclosing reader.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          // Tag 10 is field 1 with wire type 2 (length-delimited), since a protobuf tag is the
          // field number shifted left three bits plus the wire type.
          case 10: {
            // Counts how many field-1 entries follow back to back, starting with the one just
            // read, and leaves the input at its current position so they can be read in turn.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
            // Existing elements are kept, so parsing appends. Example: with 2 items already
            // present and 3 consecutive entries in the input, the new array has 5 slots; slots 0
            // and 1 are copied and slots 2 to 4 are parsed.
            int i = items == null ? 0 : items.length;
            Record[] newArray = new Record[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(items, 0, newArray, 0, i);
            }
            // Every element but the last consumes the following tag, which arrayLength guarantees
            // is another tag 10; the last one leaves the next tag for the outer loop's readTag.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Record();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new Record();
            input.readMessage(newArray[i]);
            // Assigned only after all elements are read, so a readMessage that throws leaves items
            // as it was.
            items = newArray;
            break;
          }
        }
      }
      return this;
    }
  }

  /**
   * Message with sixteen optional Label sub-messages, string, int and boolean scalars, and two
   * repeated Attribute lists. Declarations are not in field-number order, but writeTo and readFrom
   * go by field number, not declaration order.
   */
  public final static class Record extends com.google.protobuf.nano.MessageNano {
    /**
     * Lazily created shared zero-length array; volatile makes the fully built array visible to any
     * thread that sees it non-null.
     */
    private static volatile Record[] EMPTY;

    /**
     * Double-checked locking: the unlocked test avoids taking the library-wide lock once the array
     * exists, and the second test under the lock stops two threads from both creating one.
     */
    public static Record[] emptyArray() {
      if (EMPTY == null) {
        synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (EMPTY == null) {
            EMPTY = new Record[0];
          }
        }
      }
      return EMPTY;
    }

    // field 1
    public Label head;

    // field 2
    public Label body;

    // field 3
    public Label footer;

    // field 4
    public Label header;

    // field 5
    public Label sidebar;

    // field 6
    public Label banner;

    // field 7
    public Label summary;

    // field 8
    public Label thumbnail;

    // field 21
    public Label extra;

    // field 25
    public Label footnote;

    // field 27
    public Label meta;

    // field 28
    public Label detail;

    // field 29
    public Label note;

    // field 30
    public Label caption;

    // field 31
    public Label signature;

    // field 24
    public Label legend;

    // field 9, always written
    public String title;

    // field 10
    public int rank;

    // field 11
    public String url;

    // field 17
    public String language;

    // field 12
    public String author;

    // field 13
    public String publisher;

    // field 15
    public String date;

    // field 16
    public String copyright;

    // field 18
    public boolean featured;

    // field 19
    public Attribute[] entries;

    // field 20
    public Attribute[] extras;

    // field 22
    public boolean pinned;

    // field 23
    public String description;

    // field 26
    public boolean hidden;

    // field 32
    public boolean locked;

    @Override
    public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return readFrom(input);
    }

    public Record() {
      reset();
    }

    /**
     * Sub-messages reset to null mean absent, while strings reset to empty, rank to 0 and flags to
     * false, the values writeTo treats as not set, title excepted.
     */
    public Record reset() {
      head = null;
      body = null;
      footer = null;
      header = null;
      sidebar = null;
      banner = null;
      summary = null;
      thumbnail = null;
      extra = null;
      footnote = null;
      meta = null;
      detail = null;
      note = null;
      caption = null;
      signature = null;
      legend = null;
      title = "";
      rank = 0;
      url = "";
      language = "";
      author = "";
      publisher = "";
      date = "";
      copyright = "";
      featured = false;
      // Both repeated lists share the one empty Attribute array; readFrom replaces rather than
      // fills it.
      entries = Attribute.emptyArray();
      extras = Attribute.emptyArray();
      pinned = false;
      description = "";
      hidden = false;
      locked = false;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // A Label is written whenever it is non-null, so an allocated Label whose own fields are all
      // empty is still emitted as a field.
      if (head != null) {
        output.writeMessage(1, head);
      }
      if (body != null) {
        output.writeMessage(2, body);
      }
      if (footer != null) {
        output.writeMessage(3, footer);
      }
      if (header != null) {
        output.writeMessage(4, header);
      }
      if (sidebar != null) {
        output.writeMessage(5, sidebar);
      }
      if (banner != null) {
        output.writeMessage(6, banner);
      }
      if (summary != null) {
        output.writeMessage(7, summary);
      }
      if (thumbnail != null) {
        output.writeMessage(8, thumbnail);
      }
      // Title is the one Record field written unconditionally: an empty title still costs two
      // bytes, one for tag 74 and one for the zero length.
      output.writeString(9, title);
      if (rank != 0) {
        output.writeInt32(10, rank);
      }
      // Presence is decided by comparing with the empty string, so these string fields must be
      // non-null here; a null would throw NullPointerException on equals.
      if (!url.equals("")) {
        output.writeString(11, url);
      }
      if (!author.equals("")) {
        output.writeString(12, author);
      }
      if (!publisher.equals("")) {
        output.writeString(13, publisher);
      }
      // No field 14 exists in this message, so a field-14 entry in the input falls to the default
      // branch of readFrom and is skipped.
      if (!date.equals("")) {
        output.writeString(15, date);
      }
      if (!copyright.equals("")) {
        output.writeString(16, copyright);
      }
      if (!language.equals("")) {
        output.writeString(17, language);
      }
      // Flags and rank are written only when they differ from their defaults, so false and 0 never
      // reach the output and read back as the reset defaults.
      if (featured) {
        output.writeBool(18, featured);
      }
      // Each non-null entry becomes its own field-19 entry, then the extras follow as field 20,
      // matching the two separate repeated cases in readFrom.
      if (entries != null && entries.length > 0) {
        for (int i = 0; i < entries.length; i++) {
          Attribute element = entries[i];
          if (element != null) {
            output.writeMessage(19, element);
          }
        }
      }
      if (extras != null && extras.length > 0) {
        for (int i = 0; i < extras.length; i++) {
          Attribute element = extras[i];
          if (element != null) {
            output.writeMessage(20, element);
          }
        }
      }
      // this.extra is the single Label at field 21, distinct from the extras list at field 20.
      if (this.extra != null) {
        output.writeMessage(21, this.extra);
      }
      if (pinned) {
        output.writeBool(22, pinned);
      }
      if (!description.equals("")) {
        output.writeString(23, description);
      }
      if (legend != null) {
        output.writeMessage(24, legend);
      }
      if (footnote != null) {
        output.writeMessage(25, footnote);
      }
      if (hidden) {
        output.writeBool(26, hidden);
      }
      if (meta != null) {
        output.writeMessage(27, meta);
      }
      if (detail != null) {
        output.writeMessage(28, detail);
      }
      if (note != null) {
        output.writeMessage(29, note);
      }
      if (caption != null) {
        output.writeMessage(30, caption);
      }
      if (signature != null) {
        output.writeMessage(31, signature);
      }
      if (locked) {
        output.writeBool(32, locked);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Every branch below has the same condition as its counterpart in writeTo; changing one
      // without the other makes the size disagree with the bytes written, which breaks the length
      // prefix an enclosing message writes for this Record.
      int size = super.computeSerializedSize();
      if (head != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(1, head);
      }
      if (body != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(2, body);
      }
      if (footer != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(3, footer);
      }
      if (header != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(4, header);
      }
      if (sidebar != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(5, sidebar);
      }
      if (banner != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(6, banner);
      }
      if (summary != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(7, summary);
      }
      if (thumbnail != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(8, thumbnail);
      }
      size += com.google.protobuf.nano.CodedOutputByteBufferNano
          .computeStringSize(9, title);
      if (rank != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(10, rank);
      }
      if (!url.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(11, url);
      }
      if (!author.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(12, author);
      }
      if (!publisher.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(13, publisher);
      }
      if (!date.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(15, date);
      }
      if (!copyright.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(16, copyright);
      }
      if (!language.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(17, language);
      }
      if (featured) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeBoolSize(18, featured);
      }
      if (entries != null && entries.length > 0) {
        for (int i = 0; i < entries.length; i++) {
          Attribute element = entries[i];
          if (element != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                .computeMessageSize(19, element);
          }
        }
      }
      if (extras != null && extras.length > 0) {
        for (int i = 0; i < extras.length; i++) {
          Attribute element = extras[i];
          if (element != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                .computeMessageSize(20, element);
          }
        }
      }
      if (this.extra != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(21, this.extra);
      }
      if (pinned) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeBoolSize(22, pinned);
      }
      if (!description.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(23, description);
      }
      if (legend != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(24, legend);
      }
      if (footnote != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(25, footnote);
      }
      if (hidden) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeBoolSize(26, hidden);
      }
      if (meta != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(27, meta);
      }
      if (detail != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(28, detail);
      }
      if (note != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(29, note);
      }
      if (caption != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(30, caption);
      }
      if (signature != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(31, signature);
      }
      if (locked) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeBoolSize(32, locked);
      }
      return size;
    }

    /**
     * Merges input into this Record: scalar fields take the last value read, Label fields merge
     * into an existing Label if one is already set, and repeated fields append.
     */
    public Record readFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
      int tag;
      while ((tag = input.readTag()) != 0) {
        switch (tag) {
          default:
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          // Tags 10 through 66 step by 8: fields 1 to 8, each length-delimited.
          case 10: {
            // A Label is created only on first sight; a second occurrence of the same field merges
            // into it rather than replacing it.
            if (head == null) {
              head = new Label();
            }
            input.readMessage(head);
            break;
          }
          case 18: {
            if (body == null) {
              body = new Label();
            }
            input.readMessage(body);
            break;
          }
          case 26: {
            if (footer == null) {
              footer = new Label();
            }
            input.readMessage(footer);
            break;
          }
          case 34: {
            if (header == null) {
              header = new Label();
            }
            input.readMessage(header);
            break;
          }
          case 42: {
            if (sidebar == null) {
              sidebar = new Label();
            }
            input.readMessage(sidebar);
            break;
          }
          case 50: {
            if (banner == null) {
              banner = new Label();
            }
            input.readMessage(banner);
            break;
          }
          case 58: {
            if (summary == null) {
              summary = new Label();
            }
            input.readMessage(summary);
            break;
          }
          case 66: {
            if (thumbnail == null) {
              thumbnail = new Label();
            }
            input.readMessage(thumbnail);
            break;
          }
          case 74: {
            title = input.readString();
            break;
          }
          // Tag 80 is field 10 with wire type 0 (varint), the encoding writeInt32 uses.
          case 80: {
            rank = input.readInt32();
            break;
          }
          case 90: {
            url = input.readString();
            break;
          }
          case 98: {
            author = input.readString();
            break;
          }
          case 106: {
            publisher = input.readString();
            break;
          }
          case 122: {
            date = input.readString();
            break;
          }
          case 130: {
            copyright = input.readString();
            break;
          }
          case 138: {
            language = input.readString();
            break;
          }
          case 144: {
            featured = input.readBool();
            break;
          }
          // Same append scheme as Bundle.items, here for field 19, tag 154 being 19 × 8 + 2.
          case 154: {
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 154);
            int i = entries == null ? 0 : entries.length;
            Attribute[] newArray = new Attribute[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(entries, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Attribute();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new Attribute();
            input.readMessage(newArray[i]);
            entries = newArray;
            break;
          }
          // Field 20, tag 162, gets its own array, so entries and extras never mix even though
          // both hold Attribute messages.
          case 162: {
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 162);
            int i = extras == null ? 0 : extras.length;
            Attribute[] newArray = new Attribute[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(extras, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Attribute();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new Attribute();
            input.readMessage(newArray[i]);
            extras = newArray;
            break;
          }
          case 170: {
            if (this.extra == null) {
              this.extra = new Label();
            }
            input.readMessage(this.extra);
            break;
          }
          case 176: {
            pinned = input.readBool();
            break;
          }
          case 186: {
            description = input.readString();
            break;
          }
          case 194: {
            if (legend == null) {
              legend = new Label();
            }
            input.readMessage(legend);
            break;
          }
          case 202: {
            if (footnote == null) {
              footnote = new Label();
            }
            input.readMessage(footnote);
            break;
          }
          case 208: {
            hidden = input.readBool();
            break;
          }
          case 218: {
            if (meta == null) {
              meta = new Label();
            }
            input.readMessage(meta);
            break;
          }
          case 226: {
            if (detail == null) {
              detail = new Label();
            }
            input.readMessage(detail);
            break;
          }
          case 234: {
            if (note == null) {
              note = new Label();
            }
            input.readMessage(note);
            break;
          }
          case 242: {
            if (caption == null) {
              caption = new Label();
            }
            input.readMessage(caption);
            break;
          }
          case 250: {
            if (signature == null) {
              signature = new Label();
            }
            input.readMessage(signature);
            break;
          }
          // Tag 256 is field 32 as a varint, 32 × 8 + 0.
          case 256: {
            locked = input.readBool();
            break;
          }
        }
      }
      return this;
    }
  }

  /**
   * Message of three optional strings at fields 2, 3 and 6; each is written only when non-empty,
   * and readFrom has no cases for other field numbers, so those are skipped.
   */
  public final static class Label extends com.google.protobuf.nano.MessageNano {

    // field 2
    public String name;

    // field 3
    public String value;

    // field 6
    public String category;

    @Override
    public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return readFrom(input);
    }

    public Label() {
      reset();
    }

    /**
     * Empty strings stand for unset, so a Label just after reset contributes nothing from its own
     * fields.
     */
    public Label reset() {
      name = "";
      value = "";
      category = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!name.equals("")) {
        output.writeString(2, name);
      }
      if (!value.equals("")) {
        output.writeString(3, value);
      }
      if (!category.equals("")) {
        output.writeString(6, category);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!name.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(2, name);
      }
      if (!value.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(3, value);
      }
      if (!category.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(6, category);
      }
      return size;
    }

    public Label readFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
      int tag;
      while ((tag = input.readTag()) != 0) {
        switch (tag) {
          default:
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          // Tags 18, 26 and 50 are fields 2, 3 and 6, each length-delimited.
          case 18: {
            name = input.readString();
            break;
          }
          case 26: {
            value = input.readString();
            break;
          }
          case 50: {
            category = input.readString();
            break;
          }
        }
      }
      return this;
    }
  }

  /**
   * Message with two always-written strings, a repeated string list, and optional value, label and
   * flag.
   */
  public final static class Attribute extends com.google.protobuf.nano.MessageNano {
    private static volatile Attribute[] EMPTY;

    public static Attribute[] emptyArray() {
      if (EMPTY == null) {
        synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (EMPTY == null) {
            EMPTY = new Attribute[0];
          }
        }
      }
      return EMPTY;
    }

    // field 1, always written
    public String name;

    // field 2, always written
    public String type;

    // field 3, empty if missing
    public String[] tags;

    // field 4
    public String value;

    // field 5
    public String label;

    // field 6
    public boolean enabled;

    @Override
    public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return readFrom(input);
    }

    public Attribute() {
      reset();
    }

    public Attribute reset() {
      name = "";
      type = "";
      // Uses the library's shared empty String array, which readFrom replaces rather than fills.
      tags = WireFormatNano.EMPTY_STRING_ARRAY;
      value = "";
      enabled = false;
      label = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // name and type are written even when empty, so every serialized Attribute carries at least
      // these two fields.
      output.writeString(1, name);
      output.writeString(2, type);
      if (tags != null && tags.length > 0) {
        for (int i = 0; i < tags.length; i++) {
          String element = tags[i];
          if (element != null) {
            // Each non-null tag becomes its own field-3 string; null elements are dropped from the
            // output.
            output.writeString(3, element);
          }
        }
      }
      if (!value.equals("")) {
        output.writeString(4, value);
      }
      if (!label.equals("")) {
        output.writeString(5, label);
      }
      if (enabled) {
        output.writeBool(6, enabled);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += com.google.protobuf.nano.CodedOutputByteBufferNano
          .computeStringSize(1, name);
      size += com.google.protobuf.nano.CodedOutputByteBufferNano
          .computeStringSize(2, type);
      // Sizes each tag string without its field tag, then adds one byte per counted element.
      // Example: tags {"ab", null} gives dataSize 3 (one length byte plus two UTF-8 bytes) and
      // dataCount 1, so 4 bytes in all.
      if (tags != null && tags.length > 0) {
        int dataCount = 0;
        int dataSize = 0;
        for (int i = 0; i < tags.length; i++) {
          String element = tags[i];
          if (element != null) {
            dataCount++;
            dataSize += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSizeNoTag(element);
          }
        }
        size += dataSize;
        // The factor 1 is the width of tag 26, which fits in a single varint byte; a field number
        // above 15 would need two bytes per element here.
        size += 1 * dataCount;
      }
      if (!value.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(4, value);
      }
      if (!label.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(5, label);
      }
      if (enabled) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeBoolSize(6, enabled);
      }
      return size;
    }

    public Attribute readFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
      int tag;
      while ((tag = input.readTag()) != 0) {
        switch (tag) {
          default:
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          case 10: {
            name = input.readString();
            break;
          }
          case 18: {
            type = input.readString();
            break;
          }
          case 26: {
            // Same append scheme as the message lists, but each element is read directly as a
            // string, and readTag consumes the next tag 26 between elements.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
            int i = tags == null ? 0 : tags.length;
            String[] newArray = new String[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(tags, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = input.readString();
              input.readTag();
            }
            newArray[i] = input.readString();
            tags = newArray;
            break;
          }
          case 34: {
            value = input.readString();
            break;
          }
          case 42: {
            label = input.readString();
            break;
          }
          // Tag 48 is field 6 as a varint, 6 × 8 + 0.
          case 48: {
            enabled = input.readBool();
            break;
          }
        }
      }
      return this;
    }
  }
}
