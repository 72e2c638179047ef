/*
 * Stores mesh routes keyed by talkgroup in the mesh_routes table and reads back the unexpired
 * routes of one talkgroup in order of preference. upsert writes a route through an insert adapter.
 * observeCurrentForTalkgroup emits ranked lists and runs again when the table changes.
 * deleteExpired and deleteAll remove rows. A LinkdTypeConverters instance turns the destination
 * list and the expiry Instant into text and back, and the expiry filters rely on SQLite's
 * julianday being able to read that text.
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
public final class MeshRouteDao_Impl implements MeshRouteDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<MeshRouteEntity> __insertAdapterOfMeshRouteEntity;

  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  public MeshRouteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfMeshRouteEntity = new EntityInsertAdapter<MeshRouteEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // `primary` is backquoted because PRIMARY is an SQL keyword; the ORDER BY in
        // observeCurrentForTalkgroup quotes it for the same reason. If a re-sent route clashes
        // with an existing row on a uniqueness constraint, the old row is replaced in full,
        // including its epoch and destination set.
        return "INSERT OR REPLACE INTO `mesh_routes` (`routeId`,`talkgroupId`,`sourceNode`,`destinationSet`,`hopCount`,`primary`,`qualityScore`,`routeEpoch`,`expiresAt`,`authenticationEvidenceId`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MeshRouteEntity entity) {
        if (entity.getRouteId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getRouteId());
        }
        statement.bindLong(2, entity.getTalkgroupId());
        if (entity.getSourceNode() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSourceNode());
        }
        // The destination list is stored as a single text column produced by stringListToJson, so
        // SQL cannot filter on individual destinations. A null result binds NULL.
        final String _tmp = __linkdTypeConverters.stringListToJson(entity.getDestinationSet());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, _tmp);
        }
        statement.bindLong(5, entity.getHopCount());
        // Storing primary as 1 or 0 is what lets ORDER BY `primary` DESC list primary routes
        // first.
        final int _tmp_1 = entity.getPrimary() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        statement.bindDouble(7, entity.getQualityScore());
        statement.bindLong(8, entity.getRouteEpoch());
        final String _tmp_2 = __linkdTypeConverters.instantToString(entity.getExpiresAt());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        if (entity.getAuthenticationEvidenceId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getAuthenticationEvidenceId());
        }
      }
    };
  }

  @Override
  public Object upsert(final MeshRouteEntity route, final Continuation<? super Unit> $completion) {
    // The block writes through a writable connection inside a transaction and resumes the caller
    // with Unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfMeshRouteEntity.insert(_connection, route);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<MeshRouteEntity>> observeCurrentForTalkgroup(final int talkgroupId,
      final Instant now) {
    // Only rows for the given talkgroup whose expiry is after now are returned. Example: A has
    // primary 1, quality 0.5 and 4 hops; B has primary 0, quality 0.9 and 2 hops; C has primary 0,
    // quality 0.9 and 1 hop. The order is A, C, B: primary decides first, then quality, then fewer
    // hops. A null or unparsable now gives an empty list.
    final String _sql = "SELECT * FROM mesh_routes WHERE talkgroupId = ? AND julianday(expiresAt) > julianday(?) ORDER BY `primary` DESC, qualityScore DESC, hopCount ASC";
    // Re-runs on each change to mesh_routes always reuse this talkgroupId and now, so expired
    // routes stay in the list until a write removes them.
    return FlowUtil.createFlow(__db, false, new String[] {"mesh_routes"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Parameters are bound by position: 1 is the talkgroup id and 2 is the expiry cutoff,
        // matching the order of the ? marks in _sql.
        _stmt.bindLong(_argIndex, talkgroupId);
        _argIndex = 2;
        final String _tmp = __linkdTypeConverters.instantToString(now);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        final int _columnIndexOfRouteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeId");
        final int _columnIndexOfTalkgroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "talkgroupId");
        final int _columnIndexOfSourceNode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceNode");
        final int _columnIndexOfDestinationSet = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "destinationSet");
        final int _columnIndexOfHopCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hopCount");
        final int _columnIndexOfPrimary = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "primary");
        final int _columnIndexOfQualityScore = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityScore");
        final int _columnIndexOfRouteEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeEpoch");
        final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
        final int _columnIndexOfAuthenticationEvidenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authenticationEvidenceId");
        final List<MeshRouteEntity> _result = new ArrayList<MeshRouteEntity>();
        while (_stmt.step()) {
          final MeshRouteEntity _item;
          final String _tmpRouteId;
          if (_stmt.isNull(_columnIndexOfRouteId)) {
            _tmpRouteId = null;
          } else {
            _tmpRouteId = _stmt.getText(_columnIndexOfRouteId);
          }
          final int _tmpTalkgroupId;
          _tmpTalkgroupId = (int) (_stmt.getLong(_columnIndexOfTalkgroupId));
          final String _tmpSourceNode;
          if (_stmt.isNull(_columnIndexOfSourceNode)) {
            _tmpSourceNode = null;
          } else {
            _tmpSourceNode = _stmt.getText(_columnIndexOfSourceNode);
          }
          final List<String> _tmpDestinationSet;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfDestinationSet)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfDestinationSet);
          }
          // The column text, or null when the column is NULL, goes to jsonToStringList; the list
          // the entity receives is whatever that converter returns for it.
          _tmpDestinationSet = __linkdTypeConverters.jsonToStringList(_tmp_1);
          final int _tmpHopCount;
          // hopCount and talkgroupId are narrowed from long to int, while routeEpoch below is kept
          // as a full long.
          _tmpHopCount = (int) (_stmt.getLong(_columnIndexOfHopCount));
          final boolean _tmpPrimary;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfPrimary));
          _tmpPrimary = _tmp_2 != 0;
          final double _tmpQualityScore;
          _tmpQualityScore = _stmt.getDouble(_columnIndexOfQualityScore);
          final long _tmpRouteEpoch;
          _tmpRouteEpoch = _stmt.getLong(_columnIndexOfRouteEpoch);
          final Instant _tmpExpiresAt;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfExpiresAt);
          }
          _tmpExpiresAt = __linkdTypeConverters.stringToInstant(_tmp_3);
          final String _tmpAuthenticationEvidenceId;
          if (_stmt.isNull(_columnIndexOfAuthenticationEvidenceId)) {
            _tmpAuthenticationEvidenceId = null;
          } else {
            _tmpAuthenticationEvidenceId = _stmt.getText(_columnIndexOfAuthenticationEvidenceId);
          }
          // The constructor arguments follow the table's column order, matching the insert
          // adapter's bind order.
          _item = new MeshRouteEntity(_tmpRouteId,_tmpTalkgroupId,_tmpSourceNode,_tmpDestinationSet,_tmpHopCount,_tmpPrimary,_tmpQualityScore,_tmpRouteEpoch,_tmpExpiresAt,_tmpAuthenticationEvidenceId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object deleteExpired(final Instant now, final Continuation<? super Unit> $completion) {
    // Mirrors the > test in observeCurrentForTalkgroup with <=, so a route expiring exactly at now
    // is deleted. This applies to every talkgroup, not only one.
    final String _sql = "DELETE FROM mesh_routes WHERE julianday(expiresAt) <= julianday(?)";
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
        // A single step runs the DELETE, and the statement is closed in finally even if binding
        // throws.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Removes every route of every talkgroup, so each open route flow re-runs and emits an empty
    // list.
    final String _sql = "DELETE FROM mesh_routes";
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
    // No external converters are required; the LinkdTypeConverters used above is created by this
    // DAO itself.
    return Collections.emptyList();
  }
}
