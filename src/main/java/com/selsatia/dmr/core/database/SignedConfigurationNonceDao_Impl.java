package com.selsatia.dmr.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import javax.annotation.processing.Generated;

import kotlin.coroutines.Continuation;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class SignedConfigurationNonceDao_Impl implements SignedConfigurationNonceDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<SignedConfigurationNonceEntity> __insertAdapterOfSignedConfigurationNonceEntity;

  public SignedConfigurationNonceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSignedConfigurationNonceEntity = new EntityInsertAdapter<SignedConfigurationNonceEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `signed_configuration_nonces` (`nonce`,`envelopeId`,`signedMessageSha256`,`expiresAtMs`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SignedConfigurationNonceEntity entity) {
        if (entity.getNonce() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getNonce());
        }
        if (entity.getEnvelopeId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEnvelopeId());
        }
        if (entity.getSignedMessageSha256() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSignedMessageSha256());
        }
        statement.bindLong(4, entity.getExpiresAtMs());
      }
    };
  }

  @Override
  public Object claim(final SignedConfigurationNonceEntity claim,
      final Continuation<? super Long> $completion) {
    if (claim == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfSignedConfigurationNonceEntity.insertAndReturnId(_connection, claim);
    }, $completion);
  }

  @Override
  public Object byNonce(final String nonce,
      final Continuation<? super SignedConfigurationNonceEntity> $completion) {
    final String _sql = "SELECT * FROM signed_configuration_nonces WHERE nonce = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (nonce == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, nonce);
        }
        final int _columnIndexOfNonce = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nonce");
        final int _columnIndexOfEnvelopeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "envelopeId");
        final int _columnIndexOfSignedMessageSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "signedMessageSha256");
        final int _columnIndexOfExpiresAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresAtMs");
        final SignedConfigurationNonceEntity _result;
        if (_stmt.step()) {
          final String _tmpNonce;
          if (_stmt.isNull(_columnIndexOfNonce)) {
            _tmpNonce = null;
          } else {
            _tmpNonce = _stmt.getText(_columnIndexOfNonce);
          }
          final String _tmpEnvelopeId;
          if (_stmt.isNull(_columnIndexOfEnvelopeId)) {
            _tmpEnvelopeId = null;
          } else {
            _tmpEnvelopeId = _stmt.getText(_columnIndexOfEnvelopeId);
          }
          final String _tmpSignedMessageSha256;
          if (_stmt.isNull(_columnIndexOfSignedMessageSha256)) {
            _tmpSignedMessageSha256 = null;
          } else {
            _tmpSignedMessageSha256 = _stmt.getText(_columnIndexOfSignedMessageSha256);
          }
          final long _tmpExpiresAtMs;
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs);
          _result = new SignedConfigurationNonceEntity(_tmpNonce,_tmpEnvelopeId,_tmpSignedMessageSha256,_tmpExpiresAtMs);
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
  public Object pruneExpired(final long nowMs, final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM signed_configuration_nonces WHERE expiresAtMs <= ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
