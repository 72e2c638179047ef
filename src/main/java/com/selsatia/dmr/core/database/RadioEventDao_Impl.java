/*
 * Stores, streams and prunes radio event rows in the SQLite table radio_event_log through Room.
 * Inserts go through one prebuilt adapter that binds an entity's 19 properties to numbered
 * placeholders. observeRecent maps rows back into entities in the same column order, and it emits
 * a new list whenever the table changes. Each delete runs as a suspending write transaction. One
 * converter instance turns timestamps and call types into text when writing and back when reading.
 * Recency queries compare timestamps through SQLite's julianday, not as raw strings.
 */
package com.selsatia.dmr.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.selsatia.dmr.core.model.CallType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RadioEventDao_Impl implements RadioEventDao {
  // Database handed to DBUtil and FlowUtil, which open the connection each statement runs on.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert; its column list and its bind
  // positions must stay in the same order.
  private final EntityInsertAdapter<RadioEventEntity> __insertAdapterOfRadioEventEntity;

  // Shared by insert, read and delete paths, so a timestamp is written and parsed in one text
  // format; julianday in the queries must also be able to read that text.
  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  public RadioEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfRadioEventEntity = new EntityInsertAdapter<RadioEventEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that conflicts on a unique or primary-key column is deleted and
        // the new one written, instead of the insert failing. The 19 placeholders are numbered 1
        // to 19 in column order.
        return "INSERT OR REPLACE INTO `radio_event_log` (`id`,`timestamp`,`channelId`,`eventType`,`sourceId`,`resolvedSourceName`,`sourceWasSaved`,`transport`,`targetId`,`callType`,`talkgroup`,`slot`,`colorCode`,`rssi`,`ber`,`durationMs`,`privacyDetected`,`relayRegion`,`hopCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Each nullable property binds SQL NULL when absent and its value otherwise, at the index of
      // its column. For example, a null channelId binds NULL at 3, and talkgroup 9 binds the
      // integer 9 at 11.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RadioEventEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        // Timestamp is stored as converter-produced text; if the converter returns null, the
        // column gets NULL.
        final String _tmp = __linkdTypeConverters.instantToString(entity.getTimestamp());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        if (entity.getChannelId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getChannelId());
        }
        if (entity.getEventType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getEventType());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getSourceId());
        }
        if (entity.getResolvedSourceName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getResolvedSourceName());
        }
        // Tri-state Boolean: null is stored as NULL, true as 1 and false as 0, so an unknown value
        // stays distinct from false.
        final Integer _tmp_1;
        if (entity.getSourceWasSaved() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getSourceWasSaved() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_1);
        }
        if (entity.getTransport() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getTransport());
        }
        if (entity.getTargetId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getTargetId());
        }
        // Call type is stored as text from the converter, with NULL when it yields null.
        final String _tmp_2 = __linkdTypeConverters.callTypeToString(entity.getCallType());
        if (_tmp_2 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_2);
        }
        if (entity.getTalkgroup() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getTalkgroup());
        }
        if (entity.getSlot() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getSlot());
        }
        if (entity.getColorCode() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getColorCode());
        }
        if (entity.getRssi() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getRssi());
        }
        if (entity.getBer() == null) {
          statement.bindNull(15);
        } else {
          // Bit error rate is the only REAL column; the others bind as text or integer.
          statement.bindDouble(15, entity.getBer());
        }
        if (entity.getDurationMs() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getDurationMs());
        }
        // privacyDetected is a primitive boolean, so this column always gets 0 or 1 and never
        // NULL.
        final int _tmp_3 = entity.getPrivacyDetected() ? 1 : 0;
        statement.bindLong(17, _tmp_3);
        if (entity.getRelayRegion() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getRelayRegion());
        }
        if (entity.getHopCount() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getHopCount());
        }
      }
    };
  }

  // Runs the adapter inside a writable transaction off the caller's coroutine. The Object return
  // follows Kotlin's suspend-function calling convention, with Unit as the final result.
  @Override
  public Object insert(final RadioEventEntity event, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfRadioEventEntity.insert(_connection, event);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<RadioEventEntity>> observeRecent(final int limit) {
    // julianday sorts by parsed time, not by string order. Text it cannot parse gives NULL, and
    // SQLite sorts NULL lowest, so such rows come last in DESC order.
    final String _sql = "SELECT * FROM radio_event_log ORDER BY julianday(timestamp) DESC LIMIT ?";
    // The block runs once at collection, and again each time a write invalidates radio_event_log.
    // Every run emits a freshly built list.
    return FlowUtil.createFlow(__db, false, new String[] {"radio_event_log"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The limit is bound as an integer. 0 yields an empty list, and a negative value means no
        // limit in SQLite.
        _stmt.bindLong(_argIndex, limit);
        // Column positions are looked up by name before stepping, so SELECT * column order doesn't
        // matter; a missing column throws here, before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelId");
        final int _columnIndexOfEventType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventType");
        final int _columnIndexOfSourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceId");
        final int _columnIndexOfResolvedSourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resolvedSourceName");
        final int _columnIndexOfSourceWasSaved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceWasSaved");
        final int _columnIndexOfTransport = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transport");
        final int _columnIndexOfTargetId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetId");
        final int _columnIndexOfCallType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callType");
        final int _columnIndexOfTalkgroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "talkgroup");
        final int _columnIndexOfSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "slot");
        final int _columnIndexOfColorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "colorCode");
        final int _columnIndexOfRssi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rssi");
        final int _columnIndexOfBer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ber");
        final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "durationMs");
        final int _columnIndexOfPrivacyDetected = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privacyDetected");
        final int _columnIndexOfRelayRegion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "relayRegion");
        final int _columnIndexOfHopCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hopCount");
        final List<RadioEventEntity> _result = new ArrayList<RadioEventEntity>();
        // Each step reads one row into a new entity. With no rows, the result is an empty list,
        // not null.
        while (_stmt.step()) {
          final RadioEventEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final Instant _tmpTimestamp;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfTimestamp)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfTimestamp);
          }
          _tmpTimestamp = __linkdTypeConverters.stringToInstant(_tmp);
          final String _tmpChannelId;
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null;
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId);
          }
          final String _tmpEventType;
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmpEventType = null;
          } else {
            _tmpEventType = _stmt.getText(_columnIndexOfEventType);
          }
          final Integer _tmpSourceId;
          if (_stmt.isNull(_columnIndexOfSourceId)) {
            _tmpSourceId = null;
          } else {
            // Integer columns are read as long and narrowed to int to match the entity's Integer
            // properties.
            _tmpSourceId = (int) (_stmt.getLong(_columnIndexOfSourceId));
          }
          final String _tmpResolvedSourceName;
          if (_stmt.isNull(_columnIndexOfResolvedSourceName)) {
            _tmpResolvedSourceName = null;
          } else {
            _tmpResolvedSourceName = _stmt.getText(_columnIndexOfResolvedSourceName);
          }
          final Boolean _tmpSourceWasSaved;
          final Integer _tmp_1;
          if (_stmt.isNull(_columnIndexOfSourceWasSaved)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = (int) (_stmt.getLong(_columnIndexOfSourceWasSaved));
          }
          // NULL becomes null, 0 becomes false and any nonzero value becomes true, mirroring the
          // 1/0 written by bind.
          if (_tmp_1 == null) {
            _tmpSourceWasSaved = null;
          } else {
            _tmpSourceWasSaved = _tmp_1 != 0;
          }
          final String _tmpTransport;
          if (_stmt.isNull(_columnIndexOfTransport)) {
            _tmpTransport = null;
          } else {
            _tmpTransport = _stmt.getText(_columnIndexOfTransport);
          }
          final Integer _tmpTargetId;
          if (_stmt.isNull(_columnIndexOfTargetId)) {
            _tmpTargetId = null;
          } else {
            _tmpTargetId = (int) (_stmt.getLong(_columnIndexOfTargetId));
          }
          final CallType _tmpCallType;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfCallType)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfCallType);
          }
          // The converter receives null when the column is NULL and decides what call type that
          // maps to.
          _tmpCallType = __linkdTypeConverters.stringToCallType(_tmp_2);
          final Integer _tmpTalkgroup;
          if (_stmt.isNull(_columnIndexOfTalkgroup)) {
            _tmpTalkgroup = null;
          } else {
            _tmpTalkgroup = (int) (_stmt.getLong(_columnIndexOfTalkgroup));
          }
          final Integer _tmpSlot;
          if (_stmt.isNull(_columnIndexOfSlot)) {
            _tmpSlot = null;
          } else {
            _tmpSlot = (int) (_stmt.getLong(_columnIndexOfSlot));
          }
          final Integer _tmpColorCode;
          if (_stmt.isNull(_columnIndexOfColorCode)) {
            _tmpColorCode = null;
          } else {
            _tmpColorCode = (int) (_stmt.getLong(_columnIndexOfColorCode));
          }
          final Integer _tmpRssi;
          if (_stmt.isNull(_columnIndexOfRssi)) {
            _tmpRssi = null;
          } else {
            _tmpRssi = (int) (_stmt.getLong(_columnIndexOfRssi));
          }
          final Double _tmpBer;
          if (_stmt.isNull(_columnIndexOfBer)) {
            _tmpBer = null;
          } else {
            _tmpBer = _stmt.getDouble(_columnIndexOfBer);
          }
          final Long _tmpDurationMs;
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null;
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
          }
          final boolean _tmpPrivacyDetected;
          final int _tmp_3;
          // No NULL check here, matching the always-bound column. getLong on NULL reads 0, which
          // would map to false.
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfPrivacyDetected));
          _tmpPrivacyDetected = _tmp_3 != 0;
          final String _tmpRelayRegion;
          if (_stmt.isNull(_columnIndexOfRelayRegion)) {
            _tmpRelayRegion = null;
          } else {
            _tmpRelayRegion = _stmt.getText(_columnIndexOfRelayRegion);
          }
          final Integer _tmpHopCount;
          if (_stmt.isNull(_columnIndexOfHopCount)) {
            _tmpHopCount = null;
          } else {
            _tmpHopCount = (int) (_stmt.getLong(_columnIndexOfHopCount));
          }
          // Arguments are passed positionally, so their order must match the entity constructor's
          // parameter order.
          _item = new RadioEventEntity(_tmpId,_tmpTimestamp,_tmpChannelId,_tmpEventType,_tmpSourceId,_tmpResolvedSourceName,_tmpSourceWasSaved,_tmpTransport,_tmpTargetId,_tmpCallType,_tmpTalkgroup,_tmpSlot,_tmpColorCode,_tmpRssi,_tmpBer,_tmpDurationMs,_tmpPrivacyDetected,_tmpRelayRegion,_tmpHopCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object deleteOlderThan(final Instant before, final Continuation<? super Unit> $completion) {
    // Deletes rows strictly earlier than before, so a row exactly at that time is kept. If the
    // converter returns null for before, julianday(NULL) is NULL, the comparison is never true,
    // and nothing is deleted.
    final String _sql = "DELETE FROM radio_event_log WHERE julianday(timestamp) < julianday(?)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final String _tmp = __linkdTypeConverters.instantToString(before);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        // One step executes the DELETE; it returns no rows to read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteByTypes(final List<String> eventTypes,
      final Continuation<? super Unit> $completion) {
    // The SQL is built at call time with one placeholder per list element: three types give "IN
    // (?,?,?)". An empty list gives "IN ()", which SQLite treats as matching no row.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM radio_event_log WHERE eventType IN (");
    final int _inputSize = eventTypes.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Values bind in list order starting at index 1, so the n-th element fills the n-th
        // placeholder.
        for (String _item : eventTypes) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Removes every row; the table itself remains.
    final String _sql = "DELETE FROM radio_event_log";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object pruneToNewest(final int keep, final Continuation<? super Unit> $completion) {
    // Keeps the keep newest rows by julianday and deletes the rest: with 500 rows and keep 100,
    // 400 are deleted. keep 0 makes the subquery empty, so every row goes; a negative keep means
    // no LIMIT, so none go. Among rows with equal timestamps at the cutoff, which ones survive is
    // not fixed.
    final String _sql = "DELETE FROM radio_event_log WHERE id NOT IN (SELECT id FROM radio_event_log ORDER BY julianday(timestamp) DESC LIMIT ?)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, keep);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
