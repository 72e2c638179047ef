/*
 * Stores mesh neighbor rows in the mesh_neighbors table and reads back the ones that have not
 * expired. upsert writes one entity through an insert adapter that binds each field to a numbered
 * placeholder. observeCurrent returns a flow of unexpired rows, highest routeScore first.
 * deleteExpired and deleteAll remove rows. One LinkdTypeConverters instance turns Instants into
 * text for writes and query parameters, and back into Instants for reads, so the SQL expiry tests
 * only work on text that SQLite's julianday can parse.
 */
package com.selsatia.dmr.core.database;

import androidx.annotation.NonNull;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class MeshNeighborDao_Impl implements MeshNeighborDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<MeshNeighborEntity> __insertAdapterOfMeshNeighborEntity;

  // The same converter handles stored values and bound query parameters, so an expiresAt written
  // by upsert and a now bound by the queries are both text in one form, which the julianday
  // comparisons depend on.
  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  public MeshNeighborDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The placeholder indexes in bind must follow the column list in createQuery; a shifted index
    // would put a value into the wrong column without any error.
    this.__insertAdapterOfMeshNeighborEntity = new EntityInsertAdapter<MeshNeighborEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes this an upsert: when the new row clashes with an existing row on
        // a uniqueness constraint, the old row is deleted and the whole new row is written, so all
        // fourteen columns are overwritten rather than the insert failing.
        return "INSERT OR REPLACE INTO `mesh_neighbors` (`deviceId`,`radioId`,`lastSeen`,`linkType`,`rttMs`,`packetLossPercent`,`jitterMs`,`batteryPercent`,`temperatureCelsius`,`externalPower`,`moving`,`routeScore`,`expiresAt`,`authenticationEvidenceId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MeshNeighborEntity entity) {
        // Nullable reference fields bind SQL NULL explicitly, because bindText takes a non-null
        // string.
        if (entity.getDeviceId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getDeviceId());
        }
        statement.bindLong(2, entity.getRadioId());
        final String _tmp = __linkdTypeConverters.instantToString(entity.getLastSeen());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        if (entity.getLinkType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getLinkType());
        }
        statement.bindLong(5, entity.getRttMs());
        statement.bindDouble(6, entity.getPacketLossPercent());
        statement.bindLong(7, entity.getJitterMs());
        // Battery and temperature are boxed optionals, so a missing reading is stored as NULL
        // instead of 0 and is read back as null.
        if (entity.getBatteryPercent() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getBatteryPercent());
        }
        if (entity.getTemperatureCelsius() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getTemperatureCelsius());
        }
        // SQLite has no boolean type, so flags are stored as 1 or 0 and the reader treats any
        // nonzero value as true.
        final int _tmp_1 = entity.getExternalPower() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        final int _tmp_2 = entity.getMoving() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        statement.bindDouble(12, entity.getRouteScore());
        final String _tmp_3 = __linkdTypeConverters.instantToString(entity.getExpiresAt());
        if (_tmp_3 == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, _tmp_3);
        }
        if (entity.getAuthenticationEvidenceId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getAuthenticationEvidenceId());
        }
      }
    };
  }

  @Override
  public Object upsert(final MeshNeighborEntity neighbor,
      final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection inside a transaction; the block returns Unit because
    // the suspending interface method yields no value.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfMeshNeighborEntity.insert(_connection, neighbor);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<MeshNeighborEntity>> observeCurrent(final Instant now) {
    // julianday converts both texts to day numbers, so expiry is compared as time rather than as
    // string order. If either side cannot be parsed, julianday gives NULL, the comparison is NULL
    // and the row is left out; a null now therefore yields an empty list. Rows with equal
    // routeScore come back in no defined order.
    final String _sql = "SELECT * FROM mesh_neighbors WHERE julianday(expiresAt) > julianday(?) ORDER BY routeScore DESC";
    // The flow re-runs this block whenever mesh_neighbors changes, but each re-run compares
    // against this same now. A row does not leave the list just because its expiry passes; it
    // drops out only after a write such as deleteExpired with a later now removes it and triggers
    // a re-run.
    return FlowUtil.createFlow(__db, false, new String[] {"mesh_neighbors"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final String _tmp = __linkdTypeConverters.instantToString(now);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        // Columns are found by name, so the column order returned by SELECT * does not matter; a
        // missing column throws here, before any row is read.
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfRadioId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "radioId");
        final int _columnIndexOfLastSeen = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSeen");
        final int _columnIndexOfLinkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "linkType");
        final int _columnIndexOfRttMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rttMs");
        final int _columnIndexOfPacketLossPercent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "packetLossPercent");
        final int _columnIndexOfJitterMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "jitterMs");
        final int _columnIndexOfBatteryPercent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "batteryPercent");
        final int _columnIndexOfTemperatureCelsius = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "temperatureCelsius");
        final int _columnIndexOfExternalPower = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "externalPower");
        final int _columnIndexOfMoving = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "moving");
        final int _columnIndexOfRouteScore = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeScore");
        final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
        final int _columnIndexOfAuthenticationEvidenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authenticationEvidenceId");
        final List<MeshNeighborEntity> _result = new ArrayList<MeshNeighborEntity>();
        while (_stmt.step()) {
          final MeshNeighborEntity _item;
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final int _tmpRadioId;
          // radioId is read as a 64-bit integer and narrowed by a cast, so a stored value outside
          // int range wraps around instead of failing.
          _tmpRadioId = (int) (_stmt.getLong(_columnIndexOfRadioId));
          final Instant _tmpLastSeen;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfLastSeen)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfLastSeen);
          }
          // lastSeen and expiresAt are read as text, or null, and passed to stringToInstant, which
          // reverses the instantToString calls used when binding.
          _tmpLastSeen = __linkdTypeConverters.stringToInstant(_tmp_1);
          final String _tmpLinkType;
          if (_stmt.isNull(_columnIndexOfLinkType)) {
            _tmpLinkType = null;
          } else {
            _tmpLinkType = _stmt.getText(_columnIndexOfLinkType);
          }
          final long _tmpRttMs;
          _tmpRttMs = _stmt.getLong(_columnIndexOfRttMs);
          final double _tmpPacketLossPercent;
          _tmpPacketLossPercent = _stmt.getDouble(_columnIndexOfPacketLossPercent);
          final long _tmpJitterMs;
          _tmpJitterMs = _stmt.getLong(_columnIndexOfJitterMs);
          final Integer _tmpBatteryPercent;
          if (_stmt.isNull(_columnIndexOfBatteryPercent)) {
            _tmpBatteryPercent = null;
          } else {
            _tmpBatteryPercent = (int) (_stmt.getLong(_columnIndexOfBatteryPercent));
          }
          final Double _tmpTemperatureCelsius;
          if (_stmt.isNull(_columnIndexOfTemperatureCelsius)) {
            _tmpTemperatureCelsius = null;
          } else {
            _tmpTemperatureCelsius = _stmt.getDouble(_columnIndexOfTemperatureCelsius);
          }
          final boolean _tmpExternalPower;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfExternalPower));
          _tmpExternalPower = _tmp_2 != 0;
          final boolean _tmpMoving;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfMoving));
          _tmpMoving = _tmp_3 != 0;
          final double _tmpRouteScore;
          _tmpRouteScore = _stmt.getDouble(_columnIndexOfRouteScore);
          final Instant _tmpExpiresAt;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfExpiresAt);
          }
          _tmpExpiresAt = __linkdTypeConverters.stringToInstant(_tmp_4);
          final String _tmpAuthenticationEvidenceId;
          if (_stmt.isNull(_columnIndexOfAuthenticationEvidenceId)) {
            _tmpAuthenticationEvidenceId = null;
          } else {
            _tmpAuthenticationEvidenceId = _stmt.getText(_columnIndexOfAuthenticationEvidenceId);
          }
          // The constructor arguments follow the table's column order, matching the bind order
          // used by the insert adapter.
          _item = new MeshNeighborEntity(_tmpDeviceId,_tmpRadioId,_tmpLastSeen,_tmpLinkType,_tmpRttMs,_tmpPacketLossPercent,_tmpJitterMs,_tmpBatteryPercent,_tmpTemperatureCelsius,_tmpExternalPower,_tmpMoving,_tmpRouteScore,_tmpExpiresAt,_tmpAuthenticationEvidenceId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing the statement in finally releases it even when a column lookup or conversion
        // throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object deleteExpired(final Instant now, final Continuation<? super Unit> $completion) {
    // The <= here is the exact complement of the > in observeCurrent, so for a given now every row
    // with a readable expiry is either observed or deleted. For example, a row whose expiresAt
    // equals now is deleted and never observed.
    final String _sql = "DELETE FROM mesh_neighbors WHERE julianday(expiresAt) <= julianday(?)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final String _tmp = __linkdTypeConverters.instantToString(now);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        // A single step runs the DELETE; the number of removed rows is not read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // This unconditional delete empties the table, so any flow watching mesh_neighbors re-runs and
    // emits an empty list.
    final String _sql = "DELETE FROM mesh_neighbors";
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converters have to be supplied by the database builder; this DAO creates its own
    // LinkdTypeConverters instance.
    return Collections.emptyList();
  }
}
