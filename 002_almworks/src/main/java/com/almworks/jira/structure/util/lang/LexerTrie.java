package com.almworks.jira.structure.util.lang;

import com.almworks.integers.IntArray;
import com.almworks.integers.WritableIntList;
import com.almworks.jira.structure.api.util.La;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A case-insensitive prefix tree mapping string keys to values.
 */
public class LexerTrie<V> implements Iterable<V> {
  /**
   * The root has an empty label, so the empty key is stored on the root itself.
   */
  private final Node<Entry<V>> myRoot = new Node<Entry<V>>("", null, null);

  /**
   * A node of the compressed tree. Its label is the text after the character that leads to it from
   * the parent. myValue is null on nodes that only branch.
   */
  private static class Node<U> {
    private String myLabel;
    private ArrayList<Node<U>> myChildren;
    private U myValue;

    private Node(String label, ArrayList<Node<U>> children, U value) {
      init(label, children, value);
    }

    private void init(@NotNull String label, @Nullable ArrayList<Node<U>> children, @Nullable U value) {
      myLabel = label;
      myChildren = children;
      myValue = value;
    }

    /**
     * Children are indexed by character code: adding 'z' (122) makes a list of 123 slots, the
     * unused ones null.
     */
    private void putChild(char c, Node<U> child) {
      int pos = c;
      if (myChildren == null)
        myChildren = new ArrayList<Node<U>>(pos);
      myChildren.ensureCapacity(pos);
      int elemToAdd = pos - myChildren.size() + 1;
      if (elemToAdd > 0)
        myChildren.addAll(Collections.<Node<U>>nCopies(elemToAdd, null));
      myChildren.set(pos, child);
    }

    @Nullable
    public Node<U> getChild(char c) {
      if (myChildren == null)
        return null;
      int pos = c;
      if (pos >= myChildren.size())
        return null;
      return myChildren.get(pos);
    }

    public boolean hasChildren() {
      return myChildren != null;
    }

    /**
     * Returns the value stored before under exactly this label, or null.
     */
    public U put(String label, U value) {
      int myLen = myLabel.length();
      int thatLen = label.length();
      int i;
      for (i = 0; i < myLen && i < thatLen; i++) {
        char mc = myLabel.charAt(i);
        char tc = label.charAt(i);
        // The labels differ at i. This node keeps the common prefix and no value, and both tails
        // hang below it by the first differing character. "team" plus "test" gives "te", with 'a'
        // → "m" and 's' → "t".
        if (mc != tc) {
          Node<U> myTail = new Node<U>(myLabel.substring(i + 1), myChildren, myValue);
          Node<U> thTail = new Node<U>(label.substring(i + 1), null, value);
          init(myLabel.substring(0, i), null, null);
          putChild(mc, myTail);
          putChild(tc, thTail);
          return null;
        }
      }
      // Same label: the value is replaced and the children are kept.
      if (thatLen == myLen) {
        U previousValue = myValue;
        init(myLabel, myChildren, value);
        return previousValue;
      }
      Node<U> child;
      // This label is a prefix of the new one, so the rest goes into the child for the next
      // character.
      if (i == myLen) {
        char tc = label.charAt(i);
        child = getChild(tc);
        if (child != null) {
          return child.put(label.substring(i + 1), value);
        }
        child = new Node<U>(label.substring(i + 1), null, value);
        putChild(tc, child);
        return null;
      } else {
        // The new label is a prefix of this one. This node takes the new label and value, and the
        // old rest moves one level down.
        char mc = myLabel.charAt(i);
        Node<U> myTail = new Node<U>(myLabel.substring(i + 1), myChildren, myValue);
        init(label, null, value);
        putChild(mc, myTail);
        return null;
      }
    }
  }

  public static <V> LexerTrie<V> create() {
    return new LexerTrie<V>();
  }

  /**
   * Keys that differ only in case share one node, so a later put replaces the earlier entry and
   * returns it. The entry keeps the key as given.
   */
  public Entry<V> put(@NotNull String key, @NotNull V value) {
    String label = key.toLowerCase(Locale.ROOT); // environment-independent
    // Null values are refused, because a null node value marks a node without an entry.
    return myRoot.put(label, new Entry<V>(key, Objects.requireNonNull(value, "value")));
  }

  public MatchingIterator<V> startMatch() {
    return new MatchingIterator<V>(myRoot);
  }

  /**
   * Stops at the first character that fails. Use matches() for an exact key, or the candidate
   * methods for keys with this prefix.
   */
  public MatchingIterator<V> match(String s) {
    MatchingIterator<V> it = startMatch();
    for (int i = 0, iEnd = s.length(); i < iEnd && !it.matchFailed(); i++) {
      it.next(s.charAt(i));
    }
    return it;
  }

  @Override
  public java.util.Iterator<V> iterator() {
    return startMatch().candidateValues();
  }

  public static class MatchingIterator<U> {
    private Node<Entry<U>> myNode;
    /**
     * Position inside the current node's label. At the end of the label, the next character
     * selects a child.
     */
    private int myLabelIdx;
    private boolean myMatchFailed;

    public MatchingIterator(Node<Entry<U>> node) {
      myNode = node;
      myLabelIdx = 0;
    }

    public boolean hasNext() {
      // True while another character could still match.
      return !myMatchFailed && (myLabelIdx < myNode.myLabel.length() || myNode.hasChildren());
    }

    public boolean matches() {
      return !myMatchFailed && myLabelIdx == myNode.myLabel.length() && myNode.myValue != null;
    }

    public boolean matchFailed() { return myMatchFailed; }

    public U getValue() {
      return matches() ? myNode.myValue.getValue() : null;
    }

    public String getKey() {
      return matches() ? myNode.myValue.getKey() : null;
    }

    /**
     * Entries whose keys start with the text matched so far, including those that need the rest of
     * the current label.
     */
    public Iterator<Entry<U>> candidateEntries() {
      return new DfsIterator<Entry<U>>(myNode);
    }

    public Iterator<U> candidateValues() {
      return Iterators.transform(candidateEntries(), LexerTrie.<U>value());
    }

    public Iterator<String> candidateKeys() {
      return Iterators.transform(candidateEntries(), KEY);
    }

    public MatchingIterator<U> next(char c) {
      // A failed iterator cannot advance, so callers check matchFailed() first.
      if (matchFailed())
        throw new IllegalStateException();
      c = Character.toLowerCase(c);
      if (myLabelIdx == myNode.myLabel.length()) {
        Node<Entry<U>> child = myNode.getChild(c);
        if (child == null) {
          myMatchFailed = true;
        } else {
          myNode = child;
          myLabelIdx = 0;
        }
      } else {
        char mc = myNode.myLabel.charAt(myLabelIdx);
        if (mc != c) {
          myMatchFailed = true;
        } else {
          myLabelIdx++;
        }
      }
      return this;
    }

    public boolean hasNext(char c) {
      if (!hasNext())
        return false;
      c = Character.toLowerCase(c);
      if (myLabelIdx < myNode.myLabel.length())
        return c == myNode.myLabel.charAt(myLabelIdx);
      else
        return myNode.getChild(c) != null;
    }
  }


  public static class Entry<U> {
    private final String myKey;
    private final U myValue;

    public Entry(String key, U value) {
      myKey = key;
      myValue = value;
    }

    public String getKey() {
      return myKey;
    }

    public U getValue() {
      return myValue;
    }

    @Override
    public String toString() {
      return String.valueOf(myValue) + " [" + myKey + ']';
    }
  }

  public static <X> La<Entry<X>, X> value() {
    return new La<Entry<X>, X>() {
      @Override
      public X la(Entry<X> p) {
        return p.getValue();
      }
    };
  }

  public static final La<Entry<?>, String> KEY = new La<Entry<?>, String>() {
    @Override
    public String la(Entry<?> p) {
      return p.getKey();
    }
  };

  /**
   * Walks the subtree without recursion. myChildIdxs[k] is -1 until node k's own value has been
   * returned; after that it is the next child slot to try.
   */
  static class DfsIterator<U> implements Iterator<U> {
    private final List<Node<U>> myNodeStack;
    private final WritableIntList myChildIdxs;
    private U myNextValue;

    private DfsIterator(Node<U> node) {
      myNodeStack = Lists.newArrayList(node);
      myChildIdxs = new IntArray(new int[]{-1}, 10);
    }

    @Override
    public boolean hasNext() {
      // A found value is held until next(). Null means the walk is over.
      if (myNextValue != null)
        return true;
      myNextValue = nextValue();
      return myNextValue != null;
    }

    @Override
    public U next() {
      if (!hasNext())
        throw new NoSuchElementException();
      U nextValue = myNextValue;
      myNextValue = null;
      return nextValue;
    }

    private U nextValue() {
      U value = null;
      while (value == null) {
        int top = myNodeStack.size() - 1;
        if (top < 0)
          break;
        Node<U> node = myNodeStack.get(top);
        int childIdx = myChildIdxs.get(top);
        if (childIdx == -1) {
          myChildIdxs.set(top, 0);
          // A branching node has a null value, so the loop goes on to its children.
          value = node.myValue;
        } else {
          ArrayList<Node<U>> children = node.myChildren;
          Node<U> child = null;
          if (children != null)
            for (int childEnd = children.size(); childIdx < childEnd; childIdx++) {
              child = children.get(childIdx);
              if (child != null)
                break;
            }
          if (child != null) {
            myChildIdxs.set(top, childIdx + 1);
            myNodeStack.add(child);
            myChildIdxs.add(-1);
          } else {
            // No child is left, so the node and its index are popped.
            myNodeStack.remove(top);
            myChildIdxs.removeAt(top);
          }
        }
      }
      return value;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
