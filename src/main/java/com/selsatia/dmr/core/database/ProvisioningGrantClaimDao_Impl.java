/*
 * Records provisioning grant claims in the provisioning_grant_claims table and reads one back by
 * grant id. claim inserts with OR IGNORE through the adapter built in the constructor, so only the
 * first claim for a conflicting key is kept, and the returned row id tells the caller whether this
 * call stored it. get decodes expiresAt through the same converter instance that encoded it.
 */
package com.selsatia.dmr.core.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ProvisioningGrantClaimDao_Impl implements ProvisioningGrantClaimDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<ProvisioningGrantClaimEntity> __insertAdapterOfProvisioningGrantClaimEntity;

  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  public ProvisioningGrantClaimDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfProvisioningGrantClaimEntity = new EntityInsertAdapter<ProvisioningGrantClaimEntity>() {
      @Override
      protected String createQuery() {
        // On a uniqueness conflict OR IGNORE skips the new row, so an existing claim keeps its
        // original expiresAt.
        return "INSERT OR IGNORE INTO `provisioning_grant_claims` (`grantId`,`expiresAt`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final ProvisioningGrantClaimEntity entity) {
        if (entity.getGrantId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getGrantId());
        }
        // The expiry is stored as text; a null converter result binds NULL.
        final String _tmp = __linkdTypeConverters.instantToString(entity.getExpiresAt());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
      }
    };
  }

  @Override
  public Object claim(final ProvisioningGrantClaimEntity claim,
      final Continuation<? super Long> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Room reports the new row id, or -1 when OR IGNORE skipped the insert, so callers can tell
      // a fresh claim from an existing one by checking for -1.
      return __insertAdapterOfProvisioningGrantClaimEntity.insertAndReturnId(_connection, claim);
    }, $completion);
  }

  @Override
  public Object get(final String grantId,
      final Continuation<? super ProvisioningGrantClaimEntity> $completion) {
    final String _sql = "SELECT * FROM provisioning_grant_claims WHERE grantId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null grantId binds NULL, which matches no row in SQL, so the lookup resolves to null.
        if (grantId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, grantId);
        }
        final int _columnIndexOfGrantId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grantId");
        final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
        final ProvisioningGrantClaimEntity _result;
        // Only the first matching row is read; with none, the result is null.
        if (_stmt.step()) {
          final String _tmpGrantId;
          if (_stmt.isNull(_columnIndexOfGrantId)) {
            _tmpGrantId = null;
          } else {
            _tmpGrantId = _stmt.getText(_columnIndexOfGrantId);
          }
          final Instant _tmpExpiresAt;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfExpiresAt);
          }
          _tmpExpiresAt = __linkdTypeConverters.stringToInstant(_tmp);
          _result = new ProvisioningGrantClaimEntity(_tmpGrantId,_tmpExpiresAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Empty because the converter is constructed directly in a field, not supplied by the database.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
