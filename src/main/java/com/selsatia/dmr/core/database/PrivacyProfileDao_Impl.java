/*
 * Stores, reads and deletes privacy profile rows in the privacy_profiles table through a
 * RoomDatabase handle. Writes go through one insert adapter whose bind step maps twelve entity
 * fields onto twelve placeholders, with the algorithm, interop status, string list and both
 * instants turned into text by the shared converter instance. Reads reverse that mapping column by
 * column, and the same decoding appears in observeAll (a Flow that re-runs the query whenever the
 * table changes), getAll (a one-shot suspending read) and get (at most one row by id). upsert and
 * delete are suspending writes run in a transaction, and the table changes they make are what a
 * running observeAll picks up.
 */
package com.selsatia.dmr.core.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.selsatia.dmr.core.model.InteropStatus;
import com.selsatia.dmr.core.model.PrivacyAlgorithm;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class PrivacyProfileDao_Impl implements PrivacyProfileDao {
  // Every method runs against this database; it is handed to DBUtil and FlowUtil, which choose the
  // connection and, for observeAll, watch the table for changes.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsert call, so the insert SQL and its bind
  // order live only here.
  private final EntityInsertAdapter<PrivacyProfileEntity> __insertAdapterOfPrivacyProfileEntity;

  // One converter serves both directions: binding uses algorithmToString, interopToString,
  // stringListToJson and instantToString, while every read uses the paired stringToAlgorithm,
  // stringToInterop, jsonToStringList and stringToInstant, so a change to one side must be matched
  // on the other.
  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  public PrivacyProfileDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPrivacyProfileEntity = new EntityInsertAdapter<PrivacyProfileEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a row that conflicts on a uniqueness constraint get deleted and
        // replaced by the new one, which is what lets upsert double as update; the column order
        // here fixes placeholder positions 1 to 12 used by bind.
        return "INSERT OR REPLACE INTO `privacy_profiles` (`id`,`name`,`algorithm`,`keyId`,`keySlot`,`encryptedKeyBlob`,`interopStatus`,`verifiedMotorolaModels`,`verifiedModuleFirmware`,`verifiedAppVersion`,`verifiedAt`,`rotationAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final PrivacyProfileEntity entity) {
        // Each field binds SQL NULL when absent and its value otherwise; the index numbers follow
        // the column list in createQuery, so reordering either one without the other writes values
        // into the wrong columns.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        // The algorithm is stored as text; if the converter returns null the column gets NULL
        // rather than a string.
        final String _tmp = __linkdTypeConverters.algorithmToString(entity.getAlgorithm());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        if (entity.getKeyId() == null) {
          statement.bindNull(4);
        } else {
          // The Integer key id is widened to long for binding, so no value is lost on the way in.
          statement.bindLong(4, entity.getKeyId());
        }
        if (entity.getKeySlot() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getKeySlot());
        }
        if (entity.getEncryptedKeyBlob() == null) {
          statement.bindNull(6);
        } else {
          // The encrypted key bytes are stored unchanged as a BLOB.
          statement.bindBlob(6, entity.getEncryptedKeyBlob());
        }
        final String _tmp_1 = __linkdTypeConverters.interopToString(entity.getInteropStatus());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_1);
        }
        // The whole models list becomes a single text value, so the column holds one string per
        // row, not one row per model.
        final String _tmp_2 = __linkdTypeConverters.stringListToJson(entity.getVerifiedMotorolaModels());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp_2);
        }
        if (entity.getVerifiedModuleFirmware() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getVerifiedModuleFirmware());
        }
        if (entity.getVerifiedAppVersion() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getVerifiedAppVersion());
        }
        // Both instant columns go through the same instantToString conversion, so verifiedAt and
        // rotationAt share one stored text format.
        final String _tmp_3 = __linkdTypeConverters.instantToString(entity.getVerifiedAt());
        if (_tmp_3 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_3);
        }
        final String _tmp_4 = __linkdTypeConverters.instantToString(entity.getRotationAt());
        if (_tmp_4 == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmp_4);
        }
      }
    };
  }

  @Override
  public Object upsert(final PrivacyProfileEntity profile, final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection inside a transaction; the insert runs there and the
    // coroutine resumes with Unit once it commits.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPrivacyProfileEntity.insert(_connection, profile);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<PrivacyProfileEntity>> observeAll() {
    // NOCASE folds ASCII letters only, so names "beta", "Alpha" come back as "Alpha", "beta"
    // instead of the binary order "Alpha" before lowercase; rows with a NULL name sort first.
    final String _sql = "SELECT * FROM privacy_profiles ORDER BY name COLLATE NOCASE";
    // Only privacy_profiles is watched: each time that table is invalidated the lambda runs again
    // and the Flow emits a fresh list, so collectors always receive complete lists, never deltas.
    return FlowUtil.createFlow(__db, false, new String[] {"privacy_profiles"}, (_connection) -> {
      // A new statement is prepared on every run and closed in the finally block even if a lookup
      // or conversion throws.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are resolved by name once per query instead of per row; a missing
        // column throws here, before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfAlgorithm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithm");
        final int _columnIndexOfKeyId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "keyId");
        final int _columnIndexOfKeySlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "keySlot");
        final int _columnIndexOfEncryptedKeyBlob = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedKeyBlob");
        final int _columnIndexOfInteropStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "interopStatus");
        final int _columnIndexOfVerifiedMotorolaModels = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedMotorolaModels");
        final int _columnIndexOfVerifiedModuleFirmware = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedModuleFirmware");
        final int _columnIndexOfVerifiedAppVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedAppVersion");
        final int _columnIndexOfVerifiedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedAt");
        final int _columnIndexOfRotationAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationAt");
        // An empty table yields an empty list, never null.
        final List<PrivacyProfileEntity> _result = new ArrayList<PrivacyProfileEntity>();
        // step returns true while a row is available and false after the last one, ending the
        // loop.
        while (_stmt.step()) {
          final PrivacyProfileEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final PrivacyAlgorithm _tmpAlgorithm;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfAlgorithm)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfAlgorithm);
          }
          // A NULL algorithm column hands null to the converter, and whatever it returns for null
          // becomes the entity's algorithm.
          _tmpAlgorithm = __linkdTypeConverters.stringToAlgorithm(_tmp);
          final Integer _tmpKeyId;
          if (_stmt.isNull(_columnIndexOfKeyId)) {
            _tmpKeyId = null;
          } else {
            // Key id and slot are read as long and narrowed to int; a stored value outside int
            // range keeps only its low 32 bits, for example 4294967297 reads back as 1.
            _tmpKeyId = (int) (_stmt.getLong(_columnIndexOfKeyId));
          }
          final Integer _tmpKeySlot;
          if (_stmt.isNull(_columnIndexOfKeySlot)) {
            _tmpKeySlot = null;
          } else {
            _tmpKeySlot = (int) (_stmt.getLong(_columnIndexOfKeySlot));
          }
          final byte[] _tmpEncryptedKeyBlob;
          if (_stmt.isNull(_columnIndexOfEncryptedKeyBlob)) {
            _tmpEncryptedKeyBlob = null;
          } else {
            // The blob is returned as a byte array; a NULL column gives null rather than an empty
            // array.
            _tmpEncryptedKeyBlob = _stmt.getBlob(_columnIndexOfEncryptedKeyBlob);
          }
          final InteropStatus _tmpInteropStatus;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfInteropStatus)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfInteropStatus);
          }
          _tmpInteropStatus = __linkdTypeConverters.stringToInterop(_tmp_1);
          final List<String> _tmpVerifiedMotorolaModels;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfVerifiedMotorolaModels)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfVerifiedMotorolaModels);
          }
          // The single text value is expanded back into a list by the paired converter; NULL text
          // goes to the converter as null.
          _tmpVerifiedMotorolaModels = __linkdTypeConverters.jsonToStringList(_tmp_2);
          final String _tmpVerifiedModuleFirmware;
          if (_stmt.isNull(_columnIndexOfVerifiedModuleFirmware)) {
            _tmpVerifiedModuleFirmware = null;
          } else {
            _tmpVerifiedModuleFirmware = _stmt.getText(_columnIndexOfVerifiedModuleFirmware);
          }
          final String _tmpVerifiedAppVersion;
          if (_stmt.isNull(_columnIndexOfVerifiedAppVersion)) {
            _tmpVerifiedAppVersion = null;
          } else {
            _tmpVerifiedAppVersion = _stmt.getText(_columnIndexOfVerifiedAppVersion);
          }
          final Instant _tmpVerifiedAt;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfVerifiedAt);
          }
          // Both timestamps are decoded with stringToInstant, mirroring the single instantToString
          // used when binding.
          _tmpVerifiedAt = __linkdTypeConverters.stringToInstant(_tmp_3);
          final Instant _tmpRotationAt;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfRotationAt)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfRotationAt);
          }
          _tmpRotationAt = __linkdTypeConverters.stringToInstant(_tmp_4);
          // Arguments are positional and must follow the entity constructor's parameter order,
          // which here matches the insert column order.
          _item = new PrivacyProfileEntity(_tmpId,_tmpName,_tmpAlgorithm,_tmpKeyId,_tmpKeySlot,_tmpEncryptedKeyBlob,_tmpInteropStatus,_tmpVerifiedMotorolaModels,_tmpVerifiedModuleFirmware,_tmpVerifiedAppVersion,_tmpVerifiedAt,_tmpRotationAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object getAll(final Continuation<? super List<PrivacyProfileEntity>> $completion) {
    final String _sql = "SELECT * FROM privacy_profiles ORDER BY name COLLATE NOCASE";
    // Read-only connection without a transaction: one snapshot list is returned and later table
    // changes are not tracked, unlike observeAll. Its row decoding duplicates observeAll and get,
    // so any mapping change must be made in all three.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfAlgorithm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithm");
        final int _columnIndexOfKeyId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "keyId");
        final int _columnIndexOfKeySlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "keySlot");
        final int _columnIndexOfEncryptedKeyBlob = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedKeyBlob");
        final int _columnIndexOfInteropStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "interopStatus");
        final int _columnIndexOfVerifiedMotorolaModels = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedMotorolaModels");
        final int _columnIndexOfVerifiedModuleFirmware = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedModuleFirmware");
        final int _columnIndexOfVerifiedAppVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedAppVersion");
        final int _columnIndexOfVerifiedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedAt");
        final int _columnIndexOfRotationAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationAt");
        final List<PrivacyProfileEntity> _result = new ArrayList<PrivacyProfileEntity>();
        while (_stmt.step()) {
          final PrivacyProfileEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final PrivacyAlgorithm _tmpAlgorithm;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfAlgorithm)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfAlgorithm);
          }
          _tmpAlgorithm = __linkdTypeConverters.stringToAlgorithm(_tmp);
          final Integer _tmpKeyId;
          if (_stmt.isNull(_columnIndexOfKeyId)) {
            _tmpKeyId = null;
          } else {
            _tmpKeyId = (int) (_stmt.getLong(_columnIndexOfKeyId));
          }
          final Integer _tmpKeySlot;
          if (_stmt.isNull(_columnIndexOfKeySlot)) {
            _tmpKeySlot = null;
          } else {
            _tmpKeySlot = (int) (_stmt.getLong(_columnIndexOfKeySlot));
          }
          final byte[] _tmpEncryptedKeyBlob;
          if (_stmt.isNull(_columnIndexOfEncryptedKeyBlob)) {
            _tmpEncryptedKeyBlob = null;
          } else {
            _tmpEncryptedKeyBlob = _stmt.getBlob(_columnIndexOfEncryptedKeyBlob);
          }
          final InteropStatus _tmpInteropStatus;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfInteropStatus)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfInteropStatus);
          }
          _tmpInteropStatus = __linkdTypeConverters.stringToInterop(_tmp_1);
          final List<String> _tmpVerifiedMotorolaModels;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfVerifiedMotorolaModels)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfVerifiedMotorolaModels);
          }
          _tmpVerifiedMotorolaModels = __linkdTypeConverters.jsonToStringList(_tmp_2);
          final String _tmpVerifiedModuleFirmware;
          if (_stmt.isNull(_columnIndexOfVerifiedModuleFirmware)) {
            _tmpVerifiedModuleFirmware = null;
          } else {
            _tmpVerifiedModuleFirmware = _stmt.getText(_columnIndexOfVerifiedModuleFirmware);
          }
          final String _tmpVerifiedAppVersion;
          if (_stmt.isNull(_columnIndexOfVerifiedAppVersion)) {
            _tmpVerifiedAppVersion = null;
          } else {
            _tmpVerifiedAppVersion = _stmt.getText(_columnIndexOfVerifiedAppVersion);
          }
          final Instant _tmpVerifiedAt;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfVerifiedAt);
          }
          _tmpVerifiedAt = __linkdTypeConverters.stringToInstant(_tmp_3);
          final Instant _tmpRotationAt;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfRotationAt)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfRotationAt);
          }
          _tmpRotationAt = __linkdTypeConverters.stringToInstant(_tmp_4);
          _item = new PrivacyProfileEntity(_tmpId,_tmpName,_tmpAlgorithm,_tmpKeyId,_tmpKeySlot,_tmpEncryptedKeyBlob,_tmpInteropStatus,_tmpVerifiedMotorolaModels,_tmpVerifiedModuleFirmware,_tmpVerifiedAppVersion,_tmpVerifiedAt,_tmpRotationAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object get(final String id,
      final Continuation<? super PrivacyProfileEntity> $completion) {
    final String _sql = "SELECT * FROM privacy_profiles WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, and in SQL a comparison with NULL is never true, so get(null)
        // finds no row and resolves to null.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfAlgorithm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "algorithm");
        final int _columnIndexOfKeyId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "keyId");
        final int _columnIndexOfKeySlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "keySlot");
        final int _columnIndexOfEncryptedKeyBlob = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedKeyBlob");
        final int _columnIndexOfInteropStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "interopStatus");
        final int _columnIndexOfVerifiedMotorolaModels = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedMotorolaModels");
        final int _columnIndexOfVerifiedModuleFirmware = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedModuleFirmware");
        final int _columnIndexOfVerifiedAppVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedAppVersion");
        final int _columnIndexOfVerifiedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verifiedAt");
        final int _columnIndexOfRotationAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationAt");
        final PrivacyProfileEntity _result;
        // Only one step is taken, so at most the first matching row is decoded and any further
        // matches are ignored.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final PrivacyAlgorithm _tmpAlgorithm;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfAlgorithm)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfAlgorithm);
          }
          _tmpAlgorithm = __linkdTypeConverters.stringToAlgorithm(_tmp);
          final Integer _tmpKeyId;
          if (_stmt.isNull(_columnIndexOfKeyId)) {
            _tmpKeyId = null;
          } else {
            _tmpKeyId = (int) (_stmt.getLong(_columnIndexOfKeyId));
          }
          final Integer _tmpKeySlot;
          if (_stmt.isNull(_columnIndexOfKeySlot)) {
            _tmpKeySlot = null;
          } else {
            _tmpKeySlot = (int) (_stmt.getLong(_columnIndexOfKeySlot));
          }
          final byte[] _tmpEncryptedKeyBlob;
          if (_stmt.isNull(_columnIndexOfEncryptedKeyBlob)) {
            _tmpEncryptedKeyBlob = null;
          } else {
            _tmpEncryptedKeyBlob = _stmt.getBlob(_columnIndexOfEncryptedKeyBlob);
          }
          final InteropStatus _tmpInteropStatus;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfInteropStatus)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfInteropStatus);
          }
          _tmpInteropStatus = __linkdTypeConverters.stringToInterop(_tmp_1);
          final List<String> _tmpVerifiedMotorolaModels;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfVerifiedMotorolaModels)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfVerifiedMotorolaModels);
          }
          _tmpVerifiedMotorolaModels = __linkdTypeConverters.jsonToStringList(_tmp_2);
          final String _tmpVerifiedModuleFirmware;
          if (_stmt.isNull(_columnIndexOfVerifiedModuleFirmware)) {
            _tmpVerifiedModuleFirmware = null;
          } else {
            _tmpVerifiedModuleFirmware = _stmt.getText(_columnIndexOfVerifiedModuleFirmware);
          }
          final String _tmpVerifiedAppVersion;
          if (_stmt.isNull(_columnIndexOfVerifiedAppVersion)) {
            _tmpVerifiedAppVersion = null;
          } else {
            _tmpVerifiedAppVersion = _stmt.getText(_columnIndexOfVerifiedAppVersion);
          }
          final Instant _tmpVerifiedAt;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfVerifiedAt);
          }
          _tmpVerifiedAt = __linkdTypeConverters.stringToInstant(_tmp_3);
          final Instant _tmpRotationAt;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfRotationAt)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfRotationAt);
          }
          _tmpRotationAt = __linkdTypeConverters.stringToInstant(_tmp_4);
          _result = new PrivacyProfileEntity(_tmpId,_tmpName,_tmpAlgorithm,_tmpKeyId,_tmpKeySlot,_tmpEncryptedKeyBlob,_tmpInteropStatus,_tmpVerifiedMotorolaModels,_tmpVerifiedModuleFirmware,_tmpVerifiedAppVersion,_tmpVerifiedAt,_tmpRotationAt);
        } else {
          // No matching row resolves the call to null rather than throwing.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM privacy_profiles WHERE id = ?";
    // Runs as a write inside a transaction, so a running observeAll re-emits after a row is
    // removed.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A single step executes the DELETE; an id with no row, or a null id, removes nothing and
        // raises no error.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list: this DAO builds its converter itself in a field rather than asking the
  // database for one.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
