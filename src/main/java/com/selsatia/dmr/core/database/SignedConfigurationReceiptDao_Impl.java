package com.selsatia.dmr.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class SignedConfigurationReceiptDao_Impl implements SignedConfigurationReceiptDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<PendingSignedConfigurationReceiptEntity> __insertAdapterOfPendingSignedConfigurationReceiptEntity;

  public SignedConfigurationReceiptDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPendingSignedConfigurationReceiptEntity = new EntityInsertAdapter<PendingSignedConfigurationReceiptEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `pending_signed_configuration_receipts` (`envelopeId`,`organizationId`,`deviceId`,`outcome`,`appliedConfigVersion`,`createdAtMs`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PendingSignedConfigurationReceiptEntity entity) {
        if (entity.getEnvelopeId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getEnvelopeId());
        }
        if (entity.getOrganizationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOrganizationId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDeviceId());
        }
        if (entity.getOutcome() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getOutcome());
        }
        if (entity.getAppliedConfigVersion() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAppliedConfigVersion());
        }
        statement.bindLong(6, entity.getCreatedAtMs());
      }
    };
  }

  @Override
  public Object insert(final PendingSignedConfigurationReceiptEntity receipt,
      final Continuation<? super Long> $completion) {
    if (receipt == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfPendingSignedConfigurationReceiptEntity.insertAndReturnId(_connection, receipt);
    }, $completion);
  }

  @Override
  public Object saveExact(final PendingSignedConfigurationReceiptEntity receipt,
      final Continuation<? super Unit> $completion) {
    // Runs the interface's default implementation inside a single transaction.
    return DBUtil.performInTransactionSuspending(__db, (_cont) -> {
      return SignedConfigurationReceiptDao.super.saveExact(receipt, _cont);
    }, $completion);
  }

  @Override
  public Object byEnvelopeId(final String envelopeId,
      final Continuation<? super PendingSignedConfigurationReceiptEntity> $completion) {
    final String _sql = "SELECT * FROM pending_signed_configuration_receipts WHERE envelopeId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (envelopeId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, envelopeId);
        }
        final int _columnIndexOfEnvelopeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "envelopeId");
        final int _columnIndexOfOrganizationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "organizationId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfOutcome = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "outcome");
        final int _columnIndexOfAppliedConfigVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appliedConfigVersion");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final PendingSignedConfigurationReceiptEntity _result;
        if (_stmt.step()) {
          final String _tmpEnvelopeId;
          if (_stmt.isNull(_columnIndexOfEnvelopeId)) {
            _tmpEnvelopeId = null;
          } else {
            _tmpEnvelopeId = _stmt.getText(_columnIndexOfEnvelopeId);
          }
          final String _tmpOrganizationId;
          if (_stmt.isNull(_columnIndexOfOrganizationId)) {
            _tmpOrganizationId = null;
          } else {
            _tmpOrganizationId = _stmt.getText(_columnIndexOfOrganizationId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpOutcome;
          if (_stmt.isNull(_columnIndexOfOutcome)) {
            _tmpOutcome = null;
          } else {
            _tmpOutcome = _stmt.getText(_columnIndexOfOutcome);
          }
          final String _tmpAppliedConfigVersion;
          if (_stmt.isNull(_columnIndexOfAppliedConfigVersion)) {
            _tmpAppliedConfigVersion = null;
          } else {
            _tmpAppliedConfigVersion = _stmt.getText(_columnIndexOfAppliedConfigVersion);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          _result = new PendingSignedConfigurationReceiptEntity(_tmpEnvelopeId,_tmpOrganizationId,_tmpDeviceId,_tmpOutcome,_tmpAppliedConfigVersion,_tmpCreatedAtMs);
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
  public Object pendingForScope(final String organizationId, final String deviceId,
      final Continuation<? super List<PendingSignedConfigurationReceiptEntity>> $completion) {
    final String _sql = "SELECT * FROM pending_signed_configuration_receipts WHERE organizationId = ? AND deviceId = ? ORDER BY createdAtMs ASC, envelopeId ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (organizationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, organizationId);
        }
        _argIndex = 2;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        final int _columnIndexOfEnvelopeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "envelopeId");
        final int _columnIndexOfOrganizationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "organizationId");
        final int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _columnIndexOfOutcome = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "outcome");
        final int _columnIndexOfAppliedConfigVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appliedConfigVersion");
        final int _columnIndexOfCreatedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtMs");
        final List<PendingSignedConfigurationReceiptEntity> _result = new ArrayList<PendingSignedConfigurationReceiptEntity>();
        while (_stmt.step()) {
          final PendingSignedConfigurationReceiptEntity _item;
          final String _tmpEnvelopeId;
          if (_stmt.isNull(_columnIndexOfEnvelopeId)) {
            _tmpEnvelopeId = null;
          } else {
            _tmpEnvelopeId = _stmt.getText(_columnIndexOfEnvelopeId);
          }
          final String _tmpOrganizationId;
          if (_stmt.isNull(_columnIndexOfOrganizationId)) {
            _tmpOrganizationId = null;
          } else {
            _tmpOrganizationId = _stmt.getText(_columnIndexOfOrganizationId);
          }
          final String _tmpDeviceId;
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null;
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId);
          }
          final String _tmpOutcome;
          if (_stmt.isNull(_columnIndexOfOutcome)) {
            _tmpOutcome = null;
          } else {
            _tmpOutcome = _stmt.getText(_columnIndexOfOutcome);
          }
          final String _tmpAppliedConfigVersion;
          if (_stmt.isNull(_columnIndexOfAppliedConfigVersion)) {
            _tmpAppliedConfigVersion = null;
          } else {
            _tmpAppliedConfigVersion = _stmt.getText(_columnIndexOfAppliedConfigVersion);
          }
          final long _tmpCreatedAtMs;
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs);
          _item = new PendingSignedConfigurationReceiptEntity(_tmpEnvelopeId,_tmpOrganizationId,_tmpDeviceId,_tmpOutcome,_tmpAppliedConfigVersion,_tmpCreatedAtMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteExact(final String envelopeId, final String organizationId,
      final String deviceId, final String outcome, final String appliedConfigVersion,
      final long createdAtMs, final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM pending_signed_configuration_receipts WHERE envelopeId = ? AND organizationId = ? AND deviceId = ? AND outcome = ? AND createdAtMs = ? AND ((appliedConfigVersion IS NULL AND ? IS NULL) OR appliedConfigVersion = ?)";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (envelopeId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, envelopeId);
        }
        _argIndex = 2;
        if (organizationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, organizationId);
        }
        _argIndex = 3;
        if (deviceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceId);
        }
        _argIndex = 4;
        if (outcome == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, outcome);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, createdAtMs);
        _argIndex = 6;
        if (appliedConfigVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, appliedConfigVersion);
        }
        _argIndex = 7;
        if (appliedConfigVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, appliedConfigVersion);
        }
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
