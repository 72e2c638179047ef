package com.selsatia.dmr.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "KotlinInternalInJava", "cast"})
public final class DeviceIdentityDao_Impl implements DeviceIdentityDao {
  private final RoomDatabase __db;

  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  private final EntityInsertAdapter<DeviceIdentityEntity> __insertAdapterOfDeviceIdentityEntity;

  public DeviceIdentityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDeviceIdentityEntity = new EntityInsertAdapter<DeviceIdentityEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `device_identities` (`id`,`radioId`,`alias`,`publicKeySpki`,`signedCertificate`,`certificateSha256`,`role`,`authorizedTalkgroupIds`,`expiresAt`,`revoked`,`revocationCheckedAt`,`verificationEvidenceId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DeviceIdentityEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        statement.bindLong(2, entity.getRadioId());
        if (entity.getAlias() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAlias());
        }
        if (entity.getPublicKeySpki() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getPublicKeySpki());
        }
        if (entity.getSignedCertificate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getSignedCertificate());
        }
        if (entity.getCertificateSha256() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCertificateSha256());
        }
        if (entity.getRole() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getRole());
        }
        final String _tmp = __linkdTypeConverters.intListToJson(entity.getAuthorizedTalkgroupIds());
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, _tmp);
        }
        final String _tmp_1 = __linkdTypeConverters.instantToString(entity.getExpiresAt());
        if (_tmp_1 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_1);
        }
        final int _tmp_2 = entity.getRevoked() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        final String _tmp_3 = __linkdTypeConverters.instantToString(entity.getRevocationCheckedAt());
        if (_tmp_3 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_3);
        }
        if (entity.getVerificationEvidenceId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getVerificationEvidenceId());
        }
      }
    };
  }

  @Override
  public Object upsert(final DeviceIdentityEntity identity,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceIdentityEntity.insert(_connection, identity);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<DeviceIdentityEntity> observeLatest() {
    final String _sql = "SELECT * FROM device_identities ORDER BY revoked ASC, julianday(expiresAt) DESC LIMIT 1";
    return FlowUtil.createFlow(__db, false, new String[] {"device_identities"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRadioId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "radioId");
        final int _columnIndexOfAlias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "alias");
        final int _columnIndexOfPublicKeySpki = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicKeySpki");
        final int _columnIndexOfSignedCertificate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "signedCertificate");
        final int _columnIndexOfCertificateSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "certificateSha256");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfAuthorizedTalkgroupIds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authorizedTalkgroupIds");
        final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
        final int _columnIndexOfRevoked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revoked");
        final int _columnIndexOfRevocationCheckedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revocationCheckedAt");
        final int _columnIndexOfVerificationEvidenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verificationEvidenceId");
        final DeviceIdentityEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final int _tmpRadioId;
          _tmpRadioId = (int) (_stmt.getLong(_columnIndexOfRadioId));
          final String _tmpAlias;
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null;
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias);
          }
          final byte[] _tmpPublicKeySpki;
          if (_stmt.isNull(_columnIndexOfPublicKeySpki)) {
            _tmpPublicKeySpki = null;
          } else {
            _tmpPublicKeySpki = _stmt.getBlob(_columnIndexOfPublicKeySpki);
          }
          final byte[] _tmpSignedCertificate;
          if (_stmt.isNull(_columnIndexOfSignedCertificate)) {
            _tmpSignedCertificate = null;
          } else {
            _tmpSignedCertificate = _stmt.getBlob(_columnIndexOfSignedCertificate);
          }
          final String _tmpCertificateSha256;
          if (_stmt.isNull(_columnIndexOfCertificateSha256)) {
            _tmpCertificateSha256 = null;
          } else {
            _tmpCertificateSha256 = _stmt.getText(_columnIndexOfCertificateSha256);
          }
          final String _tmpRole;
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null;
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole);
          }
          final List<Integer> _tmpAuthorizedTalkgroupIds;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfAuthorizedTalkgroupIds)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfAuthorizedTalkgroupIds);
          }
          _tmpAuthorizedTalkgroupIds = __linkdTypeConverters.jsonToIntList(_tmp);
          final Instant _tmpExpiresAt;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfExpiresAt);
          }
          _tmpExpiresAt = __linkdTypeConverters.stringToInstant(_tmp_1);
          final boolean _tmpRevoked;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfRevoked));
          _tmpRevoked = _tmp_2 != 0;
          final Instant _tmpRevocationCheckedAt;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfRevocationCheckedAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfRevocationCheckedAt);
          }
          _tmpRevocationCheckedAt = __linkdTypeConverters.stringToInstant(_tmp_3);
          final String _tmpVerificationEvidenceId;
          if (_stmt.isNull(_columnIndexOfVerificationEvidenceId)) {
            _tmpVerificationEvidenceId = null;
          } else {
            _tmpVerificationEvidenceId = _stmt.getText(_columnIndexOfVerificationEvidenceId);
          }
          _result = new DeviceIdentityEntity(_tmpId,_tmpRadioId,_tmpAlias,_tmpPublicKeySpki,_tmpSignedCertificate,_tmpCertificateSha256,_tmpRole,_tmpAuthorizedTalkgroupIds,_tmpExpiresAt,_tmpRevoked,_tmpRevocationCheckedAt,_tmpVerificationEvidenceId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Flow<DeviceIdentityEntity> observeCurrent(final Instant now,
      final Instant minimumRevocationCheckedAt) {
    final String _sql = "SELECT * FROM device_identities WHERE revoked = 0 AND julianday(expiresAt) > julianday(?) AND julianday(revocationCheckedAt) >= julianday(?) ORDER BY julianday(expiresAt) DESC LIMIT 1";
    return FlowUtil.createFlow(__db, false, new String[] {"device_identities"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final String _tmp = __linkdTypeConverters.instantToString(now);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp);
        }
        _argIndex = 2;
        final String _tmp_1 = __linkdTypeConverters.instantToString(minimumRevocationCheckedAt);
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp_1);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRadioId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "radioId");
        final int _columnIndexOfAlias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "alias");
        final int _columnIndexOfPublicKeySpki = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicKeySpki");
        final int _columnIndexOfSignedCertificate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "signedCertificate");
        final int _columnIndexOfCertificateSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "certificateSha256");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfAuthorizedTalkgroupIds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authorizedTalkgroupIds");
        final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
        final int _columnIndexOfRevoked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revoked");
        final int _columnIndexOfRevocationCheckedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revocationCheckedAt");
        final int _columnIndexOfVerificationEvidenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verificationEvidenceId");
        final DeviceIdentityEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final int _tmpRadioId;
          _tmpRadioId = (int) (_stmt.getLong(_columnIndexOfRadioId));
          final String _tmpAlias;
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null;
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias);
          }
          final byte[] _tmpPublicKeySpki;
          if (_stmt.isNull(_columnIndexOfPublicKeySpki)) {
            _tmpPublicKeySpki = null;
          } else {
            _tmpPublicKeySpki = _stmt.getBlob(_columnIndexOfPublicKeySpki);
          }
          final byte[] _tmpSignedCertificate;
          if (_stmt.isNull(_columnIndexOfSignedCertificate)) {
            _tmpSignedCertificate = null;
          } else {
            _tmpSignedCertificate = _stmt.getBlob(_columnIndexOfSignedCertificate);
          }
          final String _tmpCertificateSha256;
          if (_stmt.isNull(_columnIndexOfCertificateSha256)) {
            _tmpCertificateSha256 = null;
          } else {
            _tmpCertificateSha256 = _stmt.getText(_columnIndexOfCertificateSha256);
          }
          final String _tmpRole;
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null;
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole);
          }
          final List<Integer> _tmpAuthorizedTalkgroupIds;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfAuthorizedTalkgroupIds)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAuthorizedTalkgroupIds);
          }
          _tmpAuthorizedTalkgroupIds = __linkdTypeConverters.jsonToIntList(_tmp_2);
          final Instant _tmpExpiresAt;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfExpiresAt);
          }
          _tmpExpiresAt = __linkdTypeConverters.stringToInstant(_tmp_3);
          final boolean _tmpRevoked;
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfRevoked));
          _tmpRevoked = _tmp_4 != 0;
          final Instant _tmpRevocationCheckedAt;
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfRevocationCheckedAt)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfRevocationCheckedAt);
          }
          _tmpRevocationCheckedAt = __linkdTypeConverters.stringToInstant(_tmp_5);
          final String _tmpVerificationEvidenceId;
          if (_stmt.isNull(_columnIndexOfVerificationEvidenceId)) {
            _tmpVerificationEvidenceId = null;
          } else {
            _tmpVerificationEvidenceId = _stmt.getText(_columnIndexOfVerificationEvidenceId);
          }
          _result = new DeviceIdentityEntity(_tmpId,_tmpRadioId,_tmpAlias,_tmpPublicKeySpki,_tmpSignedCertificate,_tmpCertificateSha256,_tmpRole,_tmpAuthorizedTalkgroupIds,_tmpExpiresAt,_tmpRevoked,_tmpRevocationCheckedAt,_tmpVerificationEvidenceId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object get(final String id, final Continuation<? super DeviceIdentityEntity> $completion) {
    final String _sql = "SELECT * FROM device_identities WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRadioId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "radioId");
        final int _columnIndexOfAlias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "alias");
        final int _columnIndexOfPublicKeySpki = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "publicKeySpki");
        final int _columnIndexOfSignedCertificate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "signedCertificate");
        final int _columnIndexOfCertificateSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "certificateSha256");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfAuthorizedTalkgroupIds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "authorizedTalkgroupIds");
        final int _columnIndexOfExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAt");
        final int _columnIndexOfRevoked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revoked");
        final int _columnIndexOfRevocationCheckedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revocationCheckedAt");
        final int _columnIndexOfVerificationEvidenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "verificationEvidenceId");
        final DeviceIdentityEntity _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final int _tmpRadioId;
          _tmpRadioId = (int) (_stmt.getLong(_columnIndexOfRadioId));
          final String _tmpAlias;
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null;
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias);
          }
          final byte[] _tmpPublicKeySpki;
          if (_stmt.isNull(_columnIndexOfPublicKeySpki)) {
            _tmpPublicKeySpki = null;
          } else {
            _tmpPublicKeySpki = _stmt.getBlob(_columnIndexOfPublicKeySpki);
          }
          final byte[] _tmpSignedCertificate;
          if (_stmt.isNull(_columnIndexOfSignedCertificate)) {
            _tmpSignedCertificate = null;
          } else {
            _tmpSignedCertificate = _stmt.getBlob(_columnIndexOfSignedCertificate);
          }
          final String _tmpCertificateSha256;
          if (_stmt.isNull(_columnIndexOfCertificateSha256)) {
            _tmpCertificateSha256 = null;
          } else {
            _tmpCertificateSha256 = _stmt.getText(_columnIndexOfCertificateSha256);
          }
          final String _tmpRole;
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null;
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole);
          }
          final List<Integer> _tmpAuthorizedTalkgroupIds;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfAuthorizedTalkgroupIds)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfAuthorizedTalkgroupIds);
          }
          _tmpAuthorizedTalkgroupIds = __linkdTypeConverters.jsonToIntList(_tmp);
          final Instant _tmpExpiresAt;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfExpiresAt);
          }
          _tmpExpiresAt = __linkdTypeConverters.stringToInstant(_tmp_1);
          final boolean _tmpRevoked;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfRevoked));
          _tmpRevoked = _tmp_2 != 0;
          final Instant _tmpRevocationCheckedAt;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfRevocationCheckedAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfRevocationCheckedAt);
          }
          _tmpRevocationCheckedAt = __linkdTypeConverters.stringToInstant(_tmp_3);
          final String _tmpVerificationEvidenceId;
          if (_stmt.isNull(_columnIndexOfVerificationEvidenceId)) {
            _tmpVerificationEvidenceId = null;
          } else {
            _tmpVerificationEvidenceId = _stmt.getText(_columnIndexOfVerificationEvidenceId);
          }
          _result = new DeviceIdentityEntity(_tmpId,_tmpRadioId,_tmpAlias,_tmpPublicKeySpki,_tmpSignedCertificate,_tmpCertificateSha256,_tmpRole,_tmpAuthorizedTalkgroupIds,_tmpExpiresAt,_tmpRevoked,_tmpRevocationCheckedAt,_tmpVerificationEvidenceId);
        } else {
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
    final String _sql = "DELETE FROM device_identities WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteExpiredOrRevoked(final Instant now,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM device_identities WHERE julianday(expiresAt) <= julianday(?) OR revoked = 1";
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
