/*
 * Persists diagnostic snapshots to the diagnostic_snapshots table and reads them back newest
 * first. Inserts go through an adapter that binds each nullable field either as SQL NULL or as its
 * value, with the timestamp turned into text by a shared converter; reads turn that text back into
 * an Instant with the same converter. observeRecent returns a Flow that reruns its query when the
 * table changes, so each insert or prune leads to a fresh list being emitted. pruneToNewest trims
 * the table using the same julianday ordering as observeRecent, so the rows it keeps are the ones
 * that query returns first.
 */
package com.selsatia.dmr.core.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class DiagnosticDao_Impl implements DiagnosticDao {
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and its bindings; it is built once in the constructor
  // and reused by every insert call.
  private final EntityInsertAdapter<DiagnosticSnapshotEntity> __insertAdapterOfDiagnosticSnapshotEntity;

  // One converter instance serves both directions, so an Instant written by insert must come back
  // from its text form as the same Instant when observeRecent reads it.
  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  public DiagnosticDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDiagnosticSnapshotEntity = new EntityInsertAdapter<DiagnosticSnapshotEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE means a snapshot whose key collides with an existing row overwrites that row
        // instead of failing the insert. Placeholder positions 1 to 10 follow the column order
        // listed here and the bind indexes used below.
        return "INSERT OR REPLACE INTO `diagnostic_snapshots` (`id`,`timestamp`,`moduleState`,`firmwareVersion`,`temperature`,`battery`,`rssi`,`ber`,`lastErrorCode`,`lastErrorMessage`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final DiagnosticSnapshotEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        // The timestamp is stored as the converter's text form, and both ordering queries depend
        // on SQLite's julianday being able to parse that text.
        final String _tmp = __linkdTypeConverters.instantToString(entity.getTimestamp());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        if (entity.getModuleState() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getModuleState());
        }
        if (entity.getFirmwareVersion() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFirmwareVersion());
        }
        if (entity.getTemperature() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getTemperature());
        }
        // Boxed numbers are unboxed only after the null check, so a null battery, rssi,
        // temperature or ber becomes SQL NULL instead of throwing.
        if (entity.getBattery() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getBattery());
        }
        if (entity.getRssi() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getRssi());
        }
        if (entity.getBer() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getBer());
        }
        if (entity.getLastErrorCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getLastErrorCode());
        }
        if (entity.getLastErrorMessage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLastErrorMessage());
        }
      }
    };
  }

  @Override
  public Object insert(final DiagnosticSnapshotEntity snapshot,
      final Continuation<? super Unit> $completion) {
    // Runs as a write (not read-only) inside a transaction; the call suspends until the row is
    // written and then yields Unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDiagnosticSnapshotEntity.insert(_connection, snapshot);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<DiagnosticSnapshotEntity>> observeRecent(final int limit) {
    // julianday parses the stored text as a date-time, so rows sort by time rather than by string;
    // text it cannot parse gives NULL, which SQLite sorts last under DESC. A negative limit is
    // treated by SQLite as no limit, and 0 yields an empty list.
    final String _sql = "SELECT * FROM diagnostic_snapshots ORDER BY julianday(timestamp) DESC LIMIT ?";
    // The table-name array drives invalidation: any write to diagnostic_snapshots makes the flow
    // rerun this block and emit a new list.
    return FlowUtil.createFlow(__db, false, new String[] {"diagnostic_snapshots"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, limit);
        // Columns are looked up by name once per run, before stepping, so the row loop does not
        // depend on the column order of SELECT *; a missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfModuleState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "moduleState");
        final int _columnIndexOfFirmwareVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "firmwareVersion");
        final int _columnIndexOfTemperature = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "temperature");
        final int _columnIndexOfBattery = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "battery");
        final int _columnIndexOfRssi = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rssi");
        final int _columnIndexOfBer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ber");
        final int _columnIndexOfLastErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorCode");
        final int _columnIndexOfLastErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorMessage");
        final List<DiagnosticSnapshotEntity> _result = new ArrayList<DiagnosticSnapshotEntity>();
        while (_stmt.step()) {
          final DiagnosticSnapshotEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfTimestamp)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfTimestamp);
          }
          // A NULL timestamp column passes null into the converter, so the converter's null
          // handling decides which Instant the entity receives.
          final Instant _tmpTimestamp = __linkdTypeConverters.stringToInstant(_tmp);
          final String _tmpModuleState;
          if (_stmt.isNull(_columnIndexOfModuleState)) {
            _tmpModuleState = null;
          } else {
            _tmpModuleState = _stmt.getText(_columnIndexOfModuleState);
          }
          final String _tmpFirmwareVersion;
          if (_stmt.isNull(_columnIndexOfFirmwareVersion)) {
            _tmpFirmwareVersion = null;
          } else {
            _tmpFirmwareVersion = _stmt.getText(_columnIndexOfFirmwareVersion);
          }
          final Double _tmpTemperature;
          if (_stmt.isNull(_columnIndexOfTemperature)) {
            _tmpTemperature = null;
          } else {
            _tmpTemperature = _stmt.getDouble(_columnIndexOfTemperature);
          }
          final Integer _tmpBattery;
          if (_stmt.isNull(_columnIndexOfBattery)) {
            _tmpBattery = null;
          } else {
            // The stored integer is cut down to int, so a value outside the int range wraps; for
            // example, 4294967297 becomes 1.
            _tmpBattery = (int) (_stmt.getLong(_columnIndexOfBattery));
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
          final String _tmpLastErrorCode;
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null;
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode);
          }
          final String _tmpLastErrorMessage;
          if (_stmt.isNull(_columnIndexOfLastErrorMessage)) {
            _tmpLastErrorMessage = null;
          } else {
            _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage);
          }
          _item = new DiagnosticSnapshotEntity(_tmpId,_tmpTimestamp,_tmpModuleState,_tmpFirmwareVersion,_tmpTemperature,_tmpBattery,_tmpRssi,_tmpBer,_tmpLastErrorCode,_tmpLastErrorMessage);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a
        // conversion throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object pruneToNewest(final int keep, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Keeps the newest keep rows by the same ordering as observeRecent and deletes the rest.
      // With 5 rows and keep = 3, the two oldest are deleted. With keep = 0 the subquery is empty,
      // so every row is deleted. A negative keep means no limit, so nothing is deleted. Rows tied
      // on timestamp at the cut-off may be kept or deleted in either order.
      final String _sql = "DELETE FROM diagnostic_snapshots WHERE id NOT IN (SELECT id FROM diagnostic_snapshots ORDER BY julianday(timestamp) DESC LIMIT ?)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, keep);
        // A single step runs the DELETE; it returns no rows and the change count is not read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Empty because the converter is created inside this class with new instead of being supplied to
  // the database builder.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
