/*
 * Keeps a persistent queue of outgoing peer messages and a table of inbound message claims, each
 * row carrying an expiry time in milliseconds. Outgoing messages are written with replace
 * semantics, listed oldest first, deleted by a set of ids, or pruned once expired. Inbound claims
 * use insert-or-ignore, so when a claim conflicts with an existing row claimInbound returns -1
 * instead of a row id, which tells the caller the claim was not recorded. Every write runs in a
 * transaction on a writable connection, and both prunes compare expiresAtMs with a clock value the
 * caller passes in rather than reading the time themselves.
 */
package com.selsatia.dmr.core.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class DirectPeerQueueDao_Impl implements DirectPeerQueueDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<DirectPeerOutgoingEntity> __insertAdapterOfDirectPeerOutgoingEntity;

  private final EntityInsertAdapter<DirectPeerInboundClaimEntity> __insertAdapterOfDirectPeerInboundClaimEntity;

  public DirectPeerQueueDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDirectPeerOutgoingEntity = new EntityInsertAdapter<DirectPeerOutgoingEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE lets the same message be upserted: a row with a conflicting key is replaced
        // whole, including its payload and timestamps.
        return "INSERT OR REPLACE INTO `direct_peer_outgoing` (`messageId`,`sourcePeerId`,`destinationPeerId`,`kind`,`priority`,`createdAtMs`,`expiresAtMs`,`payload`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final DirectPeerOutgoingEntity entity) {
        if (entity.getMessageId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMessageId());
        }
        if (entity.getSourcePeerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSourcePeerId());
        }
        if (entity.getDestinationPeerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDestinationPeerId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getKind());
        }
        if (entity.getPriority() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPriority());
        }
        // createdAtMs and expiresAtMs are primitive longs, so they are always bound as values and
        // never as NULL.
        statement.bindLong(6, entity.getCreatedAtMs());
        statement.bindLong(7, entity.getExpiresAtMs());
        if (entity.getPayload() == null) {
          statement.bindNull(8);
        } else {
          // The payload is stored as a blob; a null payload is stored as SQL NULL and read back as
          // null.
          statement.bindBlob(8, entity.getPayload());
        }
      }
    };
    this.__insertAdapterOfDirectPeerInboundClaimEntity = new EntityInsertAdapter<DirectPeerInboundClaimEntity>() {
      @Override
      protected String createQuery() {
        // OR IGNORE leaves an existing conflicting row untouched, including its expiresAtMs, so a
        // repeated claim does not extend the earlier claim's expiry.
        return "INSERT OR IGNORE INTO `direct_peer_inbound_claims` (`messageId`,`expiresAtMs`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final DirectPeerInboundClaimEntity entity) {
        if (entity.getMessageId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMessageId());
        }
        statement.bindLong(2, entity.getExpiresAtMs());
      }
    };
  }

  @Override
  public Object upsertOutgoing(final DirectPeerOutgoingEntity message,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDirectPeerOutgoingEntity.insert(_connection, message);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object claimInbound(final DirectPeerInboundClaimEntity claim,
      final Continuation<? super Long> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // insertAndReturnId gives the new row id, or -1 when OR IGNORE skipped the insert and no row
      // changed. A first claim therefore returns a row id, and a conflicting repeat returns -1.
      return __insertAdapterOfDirectPeerInboundClaimEntity.insertAndReturnId(_connection, claim);
    }, $completion);
  }

  @Override
  public Object snapshotOutgoing(
      final Continuation<? super List<DirectPeerOutgoingEntity>> $completion) {
    // Oldest first, with messageId breaking ties so that two messages created in the same
    // millisecond always come back in a fixed order, for example "a" before "b".
    final String _sql = "SELECT * FROM direct_peer_outgoing ORDER BY createdAtMs ASC, messageId ASC";
    // Opened read-only and outside a transaction because it only reads; the whole table is loaded
    // into one list.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageId");
        final int _columnIndexOfSourcePeerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourcePeerId");
        final int _columnIndexOfDestinationPeerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destinationPeerId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPriority = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priority");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final int _columnIndexOfExpiresAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAtMs");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<DirectPeerOutgoingEntity> _result = new ArrayList<DirectPeerOutgoingEntity>();
        while (_stmt.step()) {
          final DirectPeerOutgoingEntity _item;
          final String _tmpMessageId;
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null;
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId);
          }
          final String _tmpSourcePeerId;
          if (_stmt.isNull(_columnIndexOfSourcePeerId)) {
            _tmpSourcePeerId = null;
          } else {
            _tmpSourcePeerId = _stmt.getText(_columnIndexOfSourcePeerId);
          }
          final String _tmpDestinationPeerId;
          if (_stmt.isNull(_columnIndexOfDestinationPeerId)) {
            _tmpDestinationPeerId = null;
          } else {
            _tmpDestinationPeerId = _stmt.getText(_columnIndexOfDestinationPeerId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPriority;
          if (_stmt.isNull(_columnIndexOfPriority)) {
            _tmpPriority = null;
          } else {
            _tmpPriority = _stmt.getText(_columnIndexOfPriority);
          }
          final long _tmpCreatedAtMs;
          // There is no null check here: these columns are read directly as long, and SQLite
          // returns 0 for a NULL.
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          final long _tmpExpiresAtMs;
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs);
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          _item = new DirectPeerOutgoingEntity(_tmpMessageId,_tmpSourcePeerId,_tmpDestinationPeerId,_tmpKind,_tmpPriority,_tmpCreatedAtMs,_tmpExpiresAtMs,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object removeOutgoing(final Set<String> messageIds,
      final Continuation<? super Integer> $completion) {
    // The placeholder count is taken from messageIds when the method is called, before the
    // transaction runs. The set must keep the same size until the loop below binds one value per
    // element, otherwise the number of bound values will not match the placeholders.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM direct_peer_outgoing WHERE messageId IN (");
    // For three ids this produces "IN (?,?,?)"; for an empty set the list is empty and SQLite
    // matches no rows, so the result is 0.
    StringUtil.appendPlaceholders(_stringBuilder, messageIds.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Values are bound in the set's iteration order, starting at index 1. Order does not
        // matter for IN, only that each element gets its own slot.
        for (String _item : messageIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
        // Returns the number of rows this DELETE removed, so ids that are not queued are not
        // counted: removing {"a","x"} when only "a" is queued returns 1.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object pruneExpiredOutgoing(final long nowMs,
      final Continuation<? super Integer> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Uses <=, so a message whose expiresAtMs equals nowMs counts as expired: with expiresAtMs
      // 1000 and nowMs 1000, the row is deleted.
      final String _sql = "DELETE FROM direct_peer_outgoing WHERE expiresAtMs <= ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, nowMs);
        _stmt.step();
        // Returns the number of rows this DELETE removed, which is 0 when nothing had expired.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object pruneExpiredInboundClaims(final long nowMs,
      final Continuation<? super Integer> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Uses the same <= cut-off as the outgoing prune. Once a claim row is deleted, it can no
      // longer cause a later claimInbound to be ignored.
      final String _sql = "DELETE FROM direct_peer_inbound_claims WHERE expiresAtMs <= ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, nowMs);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Empty because every column here maps directly to text, long or blob, so no type converter is
  // involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
