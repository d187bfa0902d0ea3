/*
 * Maps each history operation to a fixed small integer code and back, using one immutable
 * bidirectional map and its inverse so that encoding and decoding always agree.
 */
package com.almworks.jira.structure.structure.history;

import com.almworks.jira.structure.api.structure.history.HistoryEntry.Operation;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

class HistoryEntryIO {
  private static final BiMap<Operation, Integer> OP_CODES = ImmutableBiMap.of(
    Operation.ADD, 1,
    Operation.COPY, 2,
    Operation.MOVE, 3,
    Operation.REMOVE, 4
  );
  private static final BiMap<Integer, Operation> CODES_OP = OP_CODES.inverse();

  public static int encodeOperation(Operation operation) {
    Integer code = OP_CODES.get(operation);
    if (code != null)
      return code;
    // An operation missing from the map trips this assertion when assertions are enabled;
    // otherwise 0 is returned, a code that decodeOperation rejects.
    assert false;
    return 0;
  }

  public static Operation decodeOperation(int code) {
    Operation operation = CODES_OP.get(code);
    if (operation != null)
      return operation;
    throw new IllegalArgumentException(String.valueOf(code));
  }
}
