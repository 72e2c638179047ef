package com.selsatia.dmr.core.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.selsatia.dmr.core.model.ResumeMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ScanListDao_Impl implements ScanListDao {
  private final RoomDatabase __db;

  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  private final EntityInsertAdapter<ScanListEntity> __insertAdapterOfScanListEntity;

  public ScanListDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfScanListEntity = new EntityInsertAdapter<ScanListEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `scan_lists` (`id`,`name`,`channelIds`,`priorityOneChannelId`,`priorityTwoChannelId`,`holdTimeMs`,`resumeMode`,`talkbackEnabled`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ScanListEntity entity) {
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
        final String _tmp = __linkdTypeConverters.stringListToJson(entity.getChannelIds());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp);
        }
        if (entity.getPriorityOneChannelId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPriorityOneChannelId());
        }
        if (entity.getPriorityTwoChannelId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPriorityTwoChannelId());
        }
        statement.bindLong(6, entity.getHoldTimeMs());
        final String _tmp_1 = __linkdTypeConverters.resumeModeToString(entity.getResumeMode());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_1);
        }
        final int _tmp_2 = entity.getTalkbackEnabled() ? 1 : 0;
        statement.bindLong(8, _tmp_2);
      }
    };
  }

  @Override
  public Object upsert(final ScanListEntity scanList,
      final Continuation<? super Unit> $completion) {
    if (scanList == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfScanListEntity.insert(_connection, scanList);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<ScanListEntity> scanLists,
      final Continuation<? super Unit> $completion) {
    if (scanLists == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfScanListEntity.insert(_connection, scanLists);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<ScanListEntity>> observeAll() {
    final String _sql = "SELECT * FROM scan_lists ORDER BY name COLLATE NOCASE";
    return FlowUtil.createFlow(__db, false, new String[] {"scan_lists"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfChannelIds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelIds");
        final int _columnIndexOfPriorityOneChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priorityOneChannelId");
        final int _columnIndexOfPriorityTwoChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priorityTwoChannelId");
        final int _columnIndexOfHoldTimeMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "holdTimeMs");
        final int _columnIndexOfResumeMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resumeMode");
        final int _columnIndexOfTalkbackEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "talkbackEnabled");
        final List<ScanListEntity> _result = new ArrayList<ScanListEntity>();
        while (_stmt.step()) {
          final ScanListEntity _item;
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
          final List<String> _tmpChannelIds;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfChannelIds)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfChannelIds);
          }
          _tmpChannelIds = __linkdTypeConverters.jsonToStringList(_tmp);
          final String _tmpPriorityOneChannelId;
          if (_stmt.isNull(_columnIndexOfPriorityOneChannelId)) {
            _tmpPriorityOneChannelId = null;
          } else {
            _tmpPriorityOneChannelId = _stmt.getText(_columnIndexOfPriorityOneChannelId);
          }
          final String _tmpPriorityTwoChannelId;
          if (_stmt.isNull(_columnIndexOfPriorityTwoChannelId)) {
            _tmpPriorityTwoChannelId = null;
          } else {
            _tmpPriorityTwoChannelId = _stmt.getText(_columnIndexOfPriorityTwoChannelId);
          }
          final long _tmpHoldTimeMs;
          _tmpHoldTimeMs = _stmt.getLong(_columnIndexOfHoldTimeMs);
          final ResumeMode _tmpResumeMode;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfResumeMode)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfResumeMode);
          }
          _tmpResumeMode = __linkdTypeConverters.stringToResumeMode(_tmp_1);
          final boolean _tmpTalkbackEnabled;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfTalkbackEnabled));
          _tmpTalkbackEnabled = _tmp_2 != 0;
          _item = new ScanListEntity(_tmpId,_tmpName,_tmpChannelIds,_tmpPriorityOneChannelId,_tmpPriorityTwoChannelId,_tmpHoldTimeMs,_tmpResumeMode,_tmpTalkbackEnabled);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object get(final String id, final Continuation<? super ScanListEntity> $completion) {
    final String _sql = "SELECT * FROM scan_lists WHERE id = ?";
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
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfChannelIds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelIds");
        final int _columnIndexOfPriorityOneChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priorityOneChannelId");
        final int _columnIndexOfPriorityTwoChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priorityTwoChannelId");
        final int _columnIndexOfHoldTimeMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "holdTimeMs");
        final int _columnIndexOfResumeMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resumeMode");
        final int _columnIndexOfTalkbackEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "talkbackEnabled");
        final ScanListEntity _result;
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
          final List<String> _tmpChannelIds;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfChannelIds)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfChannelIds);
          }
          _tmpChannelIds = __linkdTypeConverters.jsonToStringList(_tmp);
          final String _tmpPriorityOneChannelId;
          if (_stmt.isNull(_columnIndexOfPriorityOneChannelId)) {
            _tmpPriorityOneChannelId = null;
          } else {
            _tmpPriorityOneChannelId = _stmt.getText(_columnIndexOfPriorityOneChannelId);
          }
          final String _tmpPriorityTwoChannelId;
          if (_stmt.isNull(_columnIndexOfPriorityTwoChannelId)) {
            _tmpPriorityTwoChannelId = null;
          } else {
            _tmpPriorityTwoChannelId = _stmt.getText(_columnIndexOfPriorityTwoChannelId);
          }
          final long _tmpHoldTimeMs;
          _tmpHoldTimeMs = _stmt.getLong(_columnIndexOfHoldTimeMs);
          final ResumeMode _tmpResumeMode;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfResumeMode)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfResumeMode);
          }
          _tmpResumeMode = __linkdTypeConverters.stringToResumeMode(_tmp_1);
          final boolean _tmpTalkbackEnabled;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfTalkbackEnabled));
          _tmpTalkbackEnabled = _tmp_2 != 0;
          _result = new ScanListEntity(_tmpId,_tmpName,_tmpChannelIds,_tmpPriorityOneChannelId,_tmpPriorityTwoChannelId,_tmpHoldTimeMs,_tmpResumeMode,_tmpTalkbackEnabled);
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
    final String _sql = "DELETE FROM scan_lists WHERE id = ?";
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
