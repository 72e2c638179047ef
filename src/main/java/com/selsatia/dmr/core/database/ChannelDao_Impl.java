/*
 * Stores and reads radio channel rows in the SQLite table channels, translating between
 * ChannelEntity objects and 37 columns. Writes run as suspending calls inside a write transaction.
 * get runs as a read-only suspending query. The two observe methods return Flows that query again
 * whenever the channels table changes. One insert adapter, built in the constructor, binds an
 * entity's fields in the same order as its column list. One converter instance turns enums and
 * Instants into text when writing and back when reading, and the readers decode each row field by
 * field into a new entity.
 */
package com.selsatia.dmr.core.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.selsatia.dmr.core.model.AdmitCriteria;
import com.selsatia.dmr.core.model.Bandwidth;
import com.selsatia.dmr.core.model.CallType;
import com.selsatia.dmr.core.model.ChannelMode;
import com.selsatia.dmr.core.model.PowerLevel;
import com.selsatia.dmr.core.model.RadioMode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements ChannelDao against a single RoomDatabase. Its fields are final and set once at
 * construction, so one instance can serve every caller. Each call prepares its own statement on
 * whatever connection Room hands the lambda, so calls share no statement state.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChannelDao_Impl implements ChannelDao {
  // Handed to every DBUtil and FlowUtil call. Room uses it to pick a connection, open the
  // transaction a write needs, and track which tables changed so the observing Flows know when to
  // query again.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by both upsert and upsertAll. It carries the INSERT
  // text together with the bind routine, so the column order in the SQL and the placeholder
  // numbers in bind stay in one place and must be edited together.
  private final EntityInsertAdapter<ChannelEntity> __insertAdapterOfChannelEntity;

  // Created by the field initializer, which Java runs before the constructor body, so the
  // adapter's bind can already use it. Writers call the xToString methods and readers call the
  // matching stringToX methods. A value only survives a write and a later read if each pair
  // converts the same way in both directions.
  private final LinkdTypeConverters __linkdTypeConverters = new LinkdTypeConverters();

  // Only stores the database and builds the adapter; no SQL runs until a DAO method is called.
  public ChannelDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The anonymous subclass supplies the SQL text and per-entity binding; the adapter itself
    // prepares the statement and steps it once per entity.
    this.__insertAdapterOfChannelEntity = new EntityInsertAdapter<ChannelEntity>() {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE makes SQLite delete any existing row that collides on a primary key or
        // unique constraint and then insert the new one, so saving the same id twice leaves one
        // row holding the second call's values. The k-th listed column receives placeholder k. For
        // example, position is fourth and bind fills index 4, and updatedAt is 37th and gets index
        // 37. Adding a column means adding one name, one question mark and one bind step at the
        // matching index.
        return "INSERT OR REPLACE INTO `channels` (`id`,`zoneId`,`name`,`position`,`mode`,`rxFrequencyHz`,`txFrequencyHz`,`receiveOnly`,`bandwidth`,`power`,`colorCode`,`receiveTimeSlot`,`transmitTimeSlot`,`radioProfileId`,`contactId`,`rxGroupListId`,`callType`,`talkerAlias`,`emergencyProfileId`,`analogRxToneType`,`analogRxToneValue`,`analogTxToneType`,`analogTxToneValue`,`analogSquelch`,`analogMonitorEnabled`,`scanListId`,`privacyProfileId`,`admitCriteria`,`busyChannelLockout`,`timeoutSeconds`,`timeoutPreAlertSeconds`,`channelMode`,`gpsLoggingEnabled`,`recordingEnabled`,`favorite`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills all 37 placeholders from one entity. Nullable reference fields and converter results
      // become SQL NULL when null. Primitive fields (position, frequencies, flags, squelch,
      // timeouts) are bound directly because they cannot be null.
      @Override
      protected void bind(final SQLiteStatement statement,
          final ChannelEntity entity) {
        // A null id is bound as SQL NULL here rather than rejected; whatever the table's
        // constraints do with it decides the outcome of the insert.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getZoneId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getZoneId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        // The int position is widened to long for bindLong. Readers narrow it back with an int
        // cast, so any value written here reads back unchanged.
        statement.bindLong(4, entity.getPosition());
        // The converter decides the text form of the mode; only a null result from it leads to a
        // NULL column, so a non-null enum is stored as whatever string radioModeToString returns.
        final String _tmp = __linkdTypeConverters.radioModeToString(entity.getMode());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp);
        }
        // Frequencies are stored as whole hertz in 64-bit columns. For example, 145.5 MHz is the
        // integer 145500000, well within long range, and the readers take them back with getLong
        // and no narrowing.
        statement.bindLong(6, entity.getRxFrequencyHz());
        statement.bindLong(7, entity.getTxFrequencyHz());
        // Booleans are stored as 1 for true and 0 for false. Readers treat any non-zero value as
        // true, so a row edited by hand to hold 2 still reads as true.
        final int _tmp_1 = entity.getReceiveOnly() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final String _tmp_2 = __linkdTypeConverters.bandwidthToString(entity.getBandwidth());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_2);
        }
        final String _tmp_3 = __linkdTypeConverters.powerToString(entity.getPower());
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, _tmp_3);
        }
        // Testing for null before bindLong matters. bindLong takes a primitive, so a null Integer
        // would be auto-unboxed and throw NullPointerException instead of storing NULL.
        if (entity.getColorCode() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getColorCode());
        }
        // Same null-then-unbox guard as the color code; a missing time slot is stored as NULL, not
        // as 0, so readers can tell "unset" from slot 0.
        if (entity.getReceiveTimeSlot() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getReceiveTimeSlot());
        }
        if (entity.getTransmitTimeSlot() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getTransmitTimeSlot());
        }
        if (entity.getRadioProfileId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getRadioProfileId());
        }
        if (entity.getContactId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getContactId());
        }
        if (entity.getRxGroupListId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getRxGroupListId());
        }
        // Call type goes through the converter like the other enum-valued fields; the stored text
        // is whatever callTypeToString produces.
        final String _tmp_4 = __linkdTypeConverters.callTypeToString(entity.getCallType());
        if (_tmp_4 == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, _tmp_4);
        }
        if (entity.getTalkerAlias() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getTalkerAlias());
        }
        if (entity.getEmergencyProfileId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getEmergencyProfileId());
        }
        // The four analog tone fields are plain strings and are stored verbatim with no
        // conversion, each becoming NULL when unset.
        if (entity.getAnalogRxToneType() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getAnalogRxToneType());
        }
        if (entity.getAnalogRxToneValue() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getAnalogRxToneValue());
        }
        if (entity.getAnalogTxToneType() == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.getAnalogTxToneType());
        }
        if (entity.getAnalogTxToneValue() == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.getAnalogTxToneValue());
        }
        // Squelch is a primitive int and always written as a number; there is no NULL state for
        // it.
        statement.bindLong(24, entity.getAnalogSquelch());
        final int _tmp_5 = entity.getAnalogMonitorEnabled() ? 1 : 0;
        statement.bindLong(25, _tmp_5);
        if (entity.getScanListId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindText(26, entity.getScanListId());
        }
        if (entity.getPrivacyProfileId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindText(27, entity.getPrivacyProfileId());
        }
        // Admit criteria is converted to text through admitToString; a null conversion result is
        // stored as NULL.
        final String _tmp_6 = __linkdTypeConverters.admitToString(entity.getAdmitCriteria());
        if (_tmp_6 == null) {
          statement.bindNull(28);
        } else {
          statement.bindText(28, _tmp_6);
        }
        final int _tmp_7 = entity.getBusyChannelLockout() ? 1 : 0;
        statement.bindLong(29, _tmp_7);
        // Both timeout fields are primitive ints, so a channel with no timeout must express that
        // with a number such as 0 rather than NULL.
        statement.bindLong(30, entity.getTimeoutSeconds());
        statement.bindLong(31, entity.getTimeoutPreAlertSeconds());
        final String _tmp_8 = __linkdTypeConverters.channelModeToString(entity.getChannelMode());
        if (_tmp_8 == null) {
          statement.bindNull(32);
        } else {
          statement.bindText(32, _tmp_8);
        }
        final int _tmp_9 = entity.getGpsLoggingEnabled() ? 1 : 0;
        statement.bindLong(33, _tmp_9);
        final int _tmp_10 = entity.getRecordingEnabled() ? 1 : 0;
        statement.bindLong(34, _tmp_10);
        final int _tmp_11 = entity.getFavorite() ? 1 : 0;
        statement.bindLong(35, _tmp_11);
        // createdAt and updatedAt use the same instantToString conversion, so both columns share
        // one text format. The readers parse that format back with stringToInstant.
        final String _tmp_12 = __linkdTypeConverters.instantToString(entity.getCreatedAt());
        if (_tmp_12 == null) {
          statement.bindNull(36);
        } else {
          statement.bindText(36, _tmp_12);
        }
        // updatedAt is the last placeholder, 37, matching the last column in the INSERT list.
        final String _tmp_13 = __linkdTypeConverters.instantToString(entity.getUpdatedAt());
        if (_tmp_13 == null) {
          statement.bindNull(37);
        } else {
          statement.bindText(37, _tmp_13);
        }
      }
    };
  }

  // Upserts one channel. channel.getClass() throws NullPointerException for a null argument before
  // any database work is scheduled. In performSuspending, false means not read-only and true means
  // run inside a transaction, so the insert commits or rolls back as a unit. The suspending result
  // is returned to the Kotlin caller through $completion.
  @Override
  public Object upsert(final ChannelEntity channel, final Continuation<? super Unit> $completion) {
    channel.getClass();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Delegates to the adapter, which prepares the INSERT OR REPLACE statement, binds this
      // entity and steps it once.
      __insertAdapterOfChannelEntity.insert(_connection, channel);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Upserts a whole list inside a single transaction. If any insert throws, Room rolls the
  // transaction back, so none of the list is kept. An empty list opens and commits a transaction
  // that writes nothing. The getClass() call rejects a null list up front.
  @Override
  public Object upsertAll(final List<ChannelEntity> channels,
      final Continuation<? super Unit> $completion) {
    channels.getClass();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter reuses one prepared statement for every element, binding and stepping once per
      // entity, which is cheaper than a statement per row.
      __insertAdapterOfChannelEntity.insert(_connection, channels);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Emits the full channel list now and again after every change Room records to the channels
  // table, including writes made through the methods of this class. Each emission is a fresh
  // ArrayList built by a new query, so collectors never see a list mutated in place. The false
  // argument means the query runs outside a transaction.
  @Override
  public Flow<List<ChannelEntity>> observeAll() {
    // Rows are ordered by zone first and then by position inside each zone. For example, rows
    // (B,0), (A,2), (A,1) come out as (A,1), (A,2), (B,0). Rows with a NULL zoneId sort before all
    // others, since SQLite orders NULL lowest in ascending order.
    final String _sql = "SELECT * FROM channels ORDER BY zoneId, position";
    return FlowUtil.createFlow(__db, false, new String[] {"channels"}, (_connection) -> {
      // The statement is prepared inside the lambda, so every re-run of the flow gets its own
      // statement on the connection Room provides for that run.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // SELECT * takes its column order from the table, so each index is looked up by name once
        // before the loop and reused for every row. getColumnIndexOrThrow throws when a name is
        // absent, so a renamed or dropped column fails here rather than silently reading the wrong
        // field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final int _columnIndexOfMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mode");
        final int _columnIndexOfRxFrequencyHz = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rxFrequencyHz");
        final int _columnIndexOfTxFrequencyHz = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "txFrequencyHz");
        final int _columnIndexOfReceiveOnly = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receiveOnly");
        final int _columnIndexOfBandwidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bandwidth");
        final int _columnIndexOfPower = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "power");
        final int _columnIndexOfColorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "colorCode");
        final int _columnIndexOfReceiveTimeSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receiveTimeSlot");
        final int _columnIndexOfTransmitTimeSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transmitTimeSlot");
        final int _columnIndexOfRadioProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "radioProfileId");
        final int _columnIndexOfContactId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactId");
        final int _columnIndexOfRxGroupListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rxGroupListId");
        final int _columnIndexOfCallType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callType");
        final int _columnIndexOfTalkerAlias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "talkerAlias");
        final int _columnIndexOfEmergencyProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emergencyProfileId");
        final int _columnIndexOfAnalogRxToneType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogRxToneType");
        final int _columnIndexOfAnalogRxToneValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogRxToneValue");
        final int _columnIndexOfAnalogTxToneType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogTxToneType");
        final int _columnIndexOfAnalogTxToneValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogTxToneValue");
        final int _columnIndexOfAnalogSquelch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogSquelch");
        final int _columnIndexOfAnalogMonitorEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogMonitorEnabled");
        final int _columnIndexOfScanListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scanListId");
        final int _columnIndexOfPrivacyProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privacyProfileId");
        final int _columnIndexOfAdmitCriteria = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "admitCriteria");
        final int _columnIndexOfBusyChannelLockout = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "busyChannelLockout");
        final int _columnIndexOfTimeoutSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeoutSeconds");
        final int _columnIndexOfTimeoutPreAlertSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeoutPreAlertSeconds");
        final int _columnIndexOfChannelMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelMode");
        final int _columnIndexOfGpsLoggingEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsLoggingEnabled");
        final int _columnIndexOfRecordingEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingEnabled");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        // Starts empty; an empty table yields an empty list, never null.
        final List<ChannelEntity> _result = new ArrayList<ChannelEntity>();
        // step moves to the next row and returns false after the last one, ending the loop; each
        // pass builds exactly one entity.
        while (_stmt.step()) {
          final ChannelEntity _item;
          final String _tmpId;
          // Text columns are checked with isNull first so NULL becomes a Java null instead of
          // whatever getText would return for a NULL value.
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final int _tmpPosition;
          // Non-nullable integer columns skip the NULL check; SQLite returns 0 when reading NULL
          // as an integer, so a NULL position would read as 0.
          _tmpPosition = (int) (_stmt.getLong(_columnIndexOfPosition));
          final RadioMode _tmpMode;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfMode)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfMode);
          }
          // The converter receives null when the column is NULL; what mode that yields is decided
          // entirely by stringToRadioMode.
          _tmpMode = __linkdTypeConverters.stringToRadioMode(_tmp);
          final long _tmpRxFrequencyHz;
          // Frequencies are read as full 64-bit values, matching how bind wrote them.
          _tmpRxFrequencyHz = _stmt.getLong(_columnIndexOfRxFrequencyHz);
          final long _tmpTxFrequencyHz;
          _tmpTxFrequencyHz = _stmt.getLong(_columnIndexOfTxFrequencyHz);
          final boolean _tmpReceiveOnly;
          final int _tmp_1;
          // Flag columns are read as integers and compared with zero, so 0 gives false and every
          // other value gives true.
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfReceiveOnly));
          _tmpReceiveOnly = _tmp_1 != 0;
          final Bandwidth _tmpBandwidth;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfBandwidth)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfBandwidth);
          }
          _tmpBandwidth = __linkdTypeConverters.stringToBandwidth(_tmp_2);
          final PowerLevel _tmpPower;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfPower)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfPower);
          }
          _tmpPower = __linkdTypeConverters.stringToPower(_tmp_3);
          // Nullable Integer columns keep NULL as null, so an entity read back distinguishes an
          // unset color code from one set to 0.
          final Integer _tmpColorCode;
          if (_stmt.isNull(_columnIndexOfColorCode)) {
            _tmpColorCode = null;
          } else {
            _tmpColorCode = (int) (_stmt.getLong(_columnIndexOfColorCode));
          }
          final Integer _tmpReceiveTimeSlot;
          if (_stmt.isNull(_columnIndexOfReceiveTimeSlot)) {
            _tmpReceiveTimeSlot = null;
          } else {
            _tmpReceiveTimeSlot = (int) (_stmt.getLong(_columnIndexOfReceiveTimeSlot));
          }
          final Integer _tmpTransmitTimeSlot;
          if (_stmt.isNull(_columnIndexOfTransmitTimeSlot)) {
            _tmpTransmitTimeSlot = null;
          } else {
            _tmpTransmitTimeSlot = (int) (_stmt.getLong(_columnIndexOfTransmitTimeSlot));
          }
          final String _tmpRadioProfileId;
          if (_stmt.isNull(_columnIndexOfRadioProfileId)) {
            _tmpRadioProfileId = null;
          } else {
            _tmpRadioProfileId = _stmt.getText(_columnIndexOfRadioProfileId);
          }
          final String _tmpContactId;
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null;
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId);
          }
          final String _tmpRxGroupListId;
          if (_stmt.isNull(_columnIndexOfRxGroupListId)) {
            _tmpRxGroupListId = null;
          } else {
            _tmpRxGroupListId = _stmt.getText(_columnIndexOfRxGroupListId);
          }
          final CallType _tmpCallType;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfCallType)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCallType);
          }
          _tmpCallType = __linkdTypeConverters.stringToCallType(_tmp_4);
          final String _tmpTalkerAlias;
          if (_stmt.isNull(_columnIndexOfTalkerAlias)) {
            _tmpTalkerAlias = null;
          } else {
            _tmpTalkerAlias = _stmt.getText(_columnIndexOfTalkerAlias);
          }
          final String _tmpEmergencyProfileId;
          if (_stmt.isNull(_columnIndexOfEmergencyProfileId)) {
            _tmpEmergencyProfileId = null;
          } else {
            _tmpEmergencyProfileId = _stmt.getText(_columnIndexOfEmergencyProfileId);
          }
          // Tone type and tone value come back exactly as stored, with no parsing.
          final String _tmpAnalogRxToneType;
          if (_stmt.isNull(_columnIndexOfAnalogRxToneType)) {
            _tmpAnalogRxToneType = null;
          } else {
            _tmpAnalogRxToneType = _stmt.getText(_columnIndexOfAnalogRxToneType);
          }
          final String _tmpAnalogRxToneValue;
          if (_stmt.isNull(_columnIndexOfAnalogRxToneValue)) {
            _tmpAnalogRxToneValue = null;
          } else {
            _tmpAnalogRxToneValue = _stmt.getText(_columnIndexOfAnalogRxToneValue);
          }
          final String _tmpAnalogTxToneType;
          if (_stmt.isNull(_columnIndexOfAnalogTxToneType)) {
            _tmpAnalogTxToneType = null;
          } else {
            _tmpAnalogTxToneType = _stmt.getText(_columnIndexOfAnalogTxToneType);
          }
          final String _tmpAnalogTxToneValue;
          if (_stmt.isNull(_columnIndexOfAnalogTxToneValue)) {
            _tmpAnalogTxToneValue = null;
          } else {
            _tmpAnalogTxToneValue = _stmt.getText(_columnIndexOfAnalogTxToneValue);
          }
          final int _tmpAnalogSquelch;
          // Squelch has no NULL check; a NULL in the column would read as 0.
          _tmpAnalogSquelch = (int) (_stmt.getLong(_columnIndexOfAnalogSquelch));
          final boolean _tmpAnalogMonitorEnabled;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfAnalogMonitorEnabled));
          _tmpAnalogMonitorEnabled = _tmp_5 != 0;
          final String _tmpScanListId;
          if (_stmt.isNull(_columnIndexOfScanListId)) {
            _tmpScanListId = null;
          } else {
            _tmpScanListId = _stmt.getText(_columnIndexOfScanListId);
          }
          final String _tmpPrivacyProfileId;
          if (_stmt.isNull(_columnIndexOfPrivacyProfileId)) {
            _tmpPrivacyProfileId = null;
          } else {
            _tmpPrivacyProfileId = _stmt.getText(_columnIndexOfPrivacyProfileId);
          }
          final AdmitCriteria _tmpAdmitCriteria;
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfAdmitCriteria)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfAdmitCriteria);
          }
          // Admit criteria text, possibly null, is turned back into the enum by stringToAdmit.
          _tmpAdmitCriteria = __linkdTypeConverters.stringToAdmit(_tmp_6);
          final boolean _tmpBusyChannelLockout;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfBusyChannelLockout));
          _tmpBusyChannelLockout = _tmp_7 != 0;
          final int _tmpTimeoutSeconds;
          // Both timeouts are read with the same narrowing as position; values written from int
          // fields round-trip exactly.
          _tmpTimeoutSeconds = (int) (_stmt.getLong(_columnIndexOfTimeoutSeconds));
          final int _tmpTimeoutPreAlertSeconds;
          _tmpTimeoutPreAlertSeconds = (int) (_stmt.getLong(_columnIndexOfTimeoutPreAlertSeconds));
          final ChannelMode _tmpChannelMode;
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfChannelMode)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfChannelMode);
          }
          _tmpChannelMode = __linkdTypeConverters.stringToChannelMode(_tmp_8);
          final boolean _tmpGpsLoggingEnabled;
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfGpsLoggingEnabled));
          _tmpGpsLoggingEnabled = _tmp_9 != 0;
          final boolean _tmpRecordingEnabled;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfRecordingEnabled));
          _tmpRecordingEnabled = _tmp_10 != 0;
          final boolean _tmpFavorite;
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_11 != 0;
          final Instant _tmpCreatedAt;
          final String _tmp_12;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_12 = null;
          } else {
            _tmp_12 = _stmt.getText(_columnIndexOfCreatedAt);
          }
          // Timestamps are parsed from the text form instantToString produced. A string that
          // stringToInstant cannot handle surfaces as whatever that method throws, and the finally
          // block still closes the statement.
          _tmpCreatedAt = __linkdTypeConverters.stringToInstant(_tmp_12);
          final Instant _tmpUpdatedAt;
          final String _tmp_13;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_13 = null;
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          _tmpUpdatedAt = __linkdTypeConverters.stringToInstant(_tmp_13);
          // Arguments are positional and must follow ChannelEntity's constructor order. Several
          // neighbours share a type, such as rx and tx frequency (both long) or the four tone
          // strings. Swapping two of them still compiles but stores each value in the other field.
          _item = new ChannelEntity(_tmpId,_tmpZoneId,_tmpName,_tmpPosition,_tmpMode,_tmpRxFrequencyHz,_tmpTxFrequencyHz,_tmpReceiveOnly,_tmpBandwidth,_tmpPower,_tmpColorCode,_tmpReceiveTimeSlot,_tmpTransmitTimeSlot,_tmpRadioProfileId,_tmpContactId,_tmpRxGroupListId,_tmpCallType,_tmpTalkerAlias,_tmpEmergencyProfileId,_tmpAnalogRxToneType,_tmpAnalogRxToneValue,_tmpAnalogTxToneType,_tmpAnalogTxToneValue,_tmpAnalogSquelch,_tmpAnalogMonitorEnabled,_tmpScanListId,_tmpPrivacyProfileId,_tmpAdmitCriteria,_tmpBusyChannelLockout,_tmpTimeoutSeconds,_tmpTimeoutPreAlertSeconds,_tmpChannelMode,_tmpGpsLoggingEnabled,_tmpRecordingEnabled,_tmpFavorite,_tmpCreatedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        // The list holds one entity per row in the ORDER BY order.
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or
        // converter throws midway.
        _stmt.close();
      }
    });
  }

  // Emits the channels of one zone, re-querying after any change to the channels table, even a
  // change in another zone, so collectors may receive an equal list again. A null zoneId binds
  // NULL, and zoneId = NULL is never true in SQL, so that flow always emits empty lists.
  @Override
  public Flow<List<ChannelEntity>> observeByZone(final String zoneId) {
    // Only position orders the rows here, since every returned row shares the requested zone.
    final String _sql = "SELECT * FROM channels WHERE zoneId = ? ORDER BY position";
    return FlowUtil.createFlow(__db, false, new String[] {"channels"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The single placeholder is bound before column lookup; lookup only inspects result column
        // names, so the order of these two steps does not change the result.
        int _argIndex = 1;
        if (zoneId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, zoneId);
        }
        // Column lookup and the row decoding below mirror observeAll field for field. A new column
        // has to be added here, in observeAll, in get, in the INSERT text and in bind to stay
        // consistent.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final int _columnIndexOfMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mode");
        final int _columnIndexOfRxFrequencyHz = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rxFrequencyHz");
        final int _columnIndexOfTxFrequencyHz = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "txFrequencyHz");
        final int _columnIndexOfReceiveOnly = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receiveOnly");
        final int _columnIndexOfBandwidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bandwidth");
        final int _columnIndexOfPower = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "power");
        final int _columnIndexOfColorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "colorCode");
        final int _columnIndexOfReceiveTimeSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receiveTimeSlot");
        final int _columnIndexOfTransmitTimeSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transmitTimeSlot");
        final int _columnIndexOfRadioProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "radioProfileId");
        final int _columnIndexOfContactId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactId");
        final int _columnIndexOfRxGroupListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rxGroupListId");
        final int _columnIndexOfCallType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callType");
        final int _columnIndexOfTalkerAlias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "talkerAlias");
        final int _columnIndexOfEmergencyProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emergencyProfileId");
        final int _columnIndexOfAnalogRxToneType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogRxToneType");
        final int _columnIndexOfAnalogRxToneValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogRxToneValue");
        final int _columnIndexOfAnalogTxToneType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogTxToneType");
        final int _columnIndexOfAnalogTxToneValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogTxToneValue");
        final int _columnIndexOfAnalogSquelch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogSquelch");
        final int _columnIndexOfAnalogMonitorEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogMonitorEnabled");
        final int _columnIndexOfScanListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scanListId");
        final int _columnIndexOfPrivacyProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privacyProfileId");
        final int _columnIndexOfAdmitCriteria = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "admitCriteria");
        final int _columnIndexOfBusyChannelLockout = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "busyChannelLockout");
        final int _columnIndexOfTimeoutSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeoutSeconds");
        final int _columnIndexOfTimeoutPreAlertSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeoutPreAlertSeconds");
        final int _columnIndexOfChannelMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelMode");
        final int _columnIndexOfGpsLoggingEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsLoggingEnabled");
        final int _columnIndexOfRecordingEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingEnabled");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<ChannelEntity> _result = new ArrayList<ChannelEntity>();
        while (_stmt.step()) {
          final ChannelEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final int _tmpPosition;
          _tmpPosition = (int) (_stmt.getLong(_columnIndexOfPosition));
          final RadioMode _tmpMode;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfMode)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfMode);
          }
          _tmpMode = __linkdTypeConverters.stringToRadioMode(_tmp);
          final long _tmpRxFrequencyHz;
          _tmpRxFrequencyHz = _stmt.getLong(_columnIndexOfRxFrequencyHz);
          final long _tmpTxFrequencyHz;
          _tmpTxFrequencyHz = _stmt.getLong(_columnIndexOfTxFrequencyHz);
          final boolean _tmpReceiveOnly;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfReceiveOnly));
          // Same zero-versus-non-zero rule as the other reader: a stored 0 is false and anything
          // else is true.
          _tmpReceiveOnly = _tmp_1 != 0;
          final Bandwidth _tmpBandwidth;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfBandwidth)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfBandwidth);
          }
          _tmpBandwidth = __linkdTypeConverters.stringToBandwidth(_tmp_2);
          final PowerLevel _tmpPower;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfPower)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfPower);
          }
          _tmpPower = __linkdTypeConverters.stringToPower(_tmp_3);
          final Integer _tmpColorCode;
          if (_stmt.isNull(_columnIndexOfColorCode)) {
            _tmpColorCode = null;
          } else {
            // The null check keeps an absent color code as null rather than 0.
            _tmpColorCode = (int) (_stmt.getLong(_columnIndexOfColorCode));
          }
          final Integer _tmpReceiveTimeSlot;
          if (_stmt.isNull(_columnIndexOfReceiveTimeSlot)) {
            _tmpReceiveTimeSlot = null;
          } else {
            _tmpReceiveTimeSlot = (int) (_stmt.getLong(_columnIndexOfReceiveTimeSlot));
          }
          final Integer _tmpTransmitTimeSlot;
          if (_stmt.isNull(_columnIndexOfTransmitTimeSlot)) {
            _tmpTransmitTimeSlot = null;
          } else {
            _tmpTransmitTimeSlot = (int) (_stmt.getLong(_columnIndexOfTransmitTimeSlot));
          }
          final String _tmpRadioProfileId;
          if (_stmt.isNull(_columnIndexOfRadioProfileId)) {
            _tmpRadioProfileId = null;
          } else {
            _tmpRadioProfileId = _stmt.getText(_columnIndexOfRadioProfileId);
          }
          final String _tmpContactId;
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null;
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId);
          }
          final String _tmpRxGroupListId;
          if (_stmt.isNull(_columnIndexOfRxGroupListId)) {
            _tmpRxGroupListId = null;
          } else {
            _tmpRxGroupListId = _stmt.getText(_columnIndexOfRxGroupListId);
          }
          final CallType _tmpCallType;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfCallType)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCallType);
          }
          _tmpCallType = __linkdTypeConverters.stringToCallType(_tmp_4);
          final String _tmpTalkerAlias;
          if (_stmt.isNull(_columnIndexOfTalkerAlias)) {
            _tmpTalkerAlias = null;
          } else {
            _tmpTalkerAlias = _stmt.getText(_columnIndexOfTalkerAlias);
          }
          final String _tmpEmergencyProfileId;
          if (_stmt.isNull(_columnIndexOfEmergencyProfileId)) {
            _tmpEmergencyProfileId = null;
          } else {
            _tmpEmergencyProfileId = _stmt.getText(_columnIndexOfEmergencyProfileId);
          }
          final String _tmpAnalogRxToneType;
          if (_stmt.isNull(_columnIndexOfAnalogRxToneType)) {
            _tmpAnalogRxToneType = null;
          } else {
            _tmpAnalogRxToneType = _stmt.getText(_columnIndexOfAnalogRxToneType);
          }
          final String _tmpAnalogRxToneValue;
          if (_stmt.isNull(_columnIndexOfAnalogRxToneValue)) {
            _tmpAnalogRxToneValue = null;
          } else {
            _tmpAnalogRxToneValue = _stmt.getText(_columnIndexOfAnalogRxToneValue);
          }
          final String _tmpAnalogTxToneType;
          if (_stmt.isNull(_columnIndexOfAnalogTxToneType)) {
            _tmpAnalogTxToneType = null;
          } else {
            _tmpAnalogTxToneType = _stmt.getText(_columnIndexOfAnalogTxToneType);
          }
          final String _tmpAnalogTxToneValue;
          if (_stmt.isNull(_columnIndexOfAnalogTxToneValue)) {
            _tmpAnalogTxToneValue = null;
          } else {
            _tmpAnalogTxToneValue = _stmt.getText(_columnIndexOfAnalogTxToneValue);
          }
          final int _tmpAnalogSquelch;
          _tmpAnalogSquelch = (int) (_stmt.getLong(_columnIndexOfAnalogSquelch));
          final boolean _tmpAnalogMonitorEnabled;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfAnalogMonitorEnabled));
          _tmpAnalogMonitorEnabled = _tmp_5 != 0;
          final String _tmpScanListId;
          if (_stmt.isNull(_columnIndexOfScanListId)) {
            _tmpScanListId = null;
          } else {
            _tmpScanListId = _stmt.getText(_columnIndexOfScanListId);
          }
          final String _tmpPrivacyProfileId;
          if (_stmt.isNull(_columnIndexOfPrivacyProfileId)) {
            _tmpPrivacyProfileId = null;
          } else {
            _tmpPrivacyProfileId = _stmt.getText(_columnIndexOfPrivacyProfileId);
          }
          final AdmitCriteria _tmpAdmitCriteria;
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfAdmitCriteria)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfAdmitCriteria);
          }
          _tmpAdmitCriteria = __linkdTypeConverters.stringToAdmit(_tmp_6);
          final boolean _tmpBusyChannelLockout;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfBusyChannelLockout));
          _tmpBusyChannelLockout = _tmp_7 != 0;
          final int _tmpTimeoutSeconds;
          _tmpTimeoutSeconds = (int) (_stmt.getLong(_columnIndexOfTimeoutSeconds));
          final int _tmpTimeoutPreAlertSeconds;
          _tmpTimeoutPreAlertSeconds = (int) (_stmt.getLong(_columnIndexOfTimeoutPreAlertSeconds));
          final ChannelMode _tmpChannelMode;
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfChannelMode)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfChannelMode);
          }
          // Channel mode is decoded by stringToChannelMode, separate from the radio mode decoded
          // earlier, even though both are enum-valued text.
          _tmpChannelMode = __linkdTypeConverters.stringToChannelMode(_tmp_8);
          final boolean _tmpGpsLoggingEnabled;
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfGpsLoggingEnabled));
          _tmpGpsLoggingEnabled = _tmp_9 != 0;
          final boolean _tmpRecordingEnabled;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfRecordingEnabled));
          _tmpRecordingEnabled = _tmp_10 != 0;
          final boolean _tmpFavorite;
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_11 != 0;
          final Instant _tmpCreatedAt;
          final String _tmp_12;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_12 = null;
          } else {
            _tmp_12 = _stmt.getText(_columnIndexOfCreatedAt);
          }
          _tmpCreatedAt = __linkdTypeConverters.stringToInstant(_tmp_12);
          final Instant _tmpUpdatedAt;
          final String _tmp_13;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_13 = null;
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          _tmpUpdatedAt = __linkdTypeConverters.stringToInstant(_tmp_13);
          // One entity per row; argument order must match ChannelEntity's constructor exactly, as
          // in observeAll.
          _item = new ChannelEntity(_tmpId,_tmpZoneId,_tmpName,_tmpPosition,_tmpMode,_tmpRxFrequencyHz,_tmpTxFrequencyHz,_tmpReceiveOnly,_tmpBandwidth,_tmpPower,_tmpColorCode,_tmpReceiveTimeSlot,_tmpTransmitTimeSlot,_tmpRadioProfileId,_tmpContactId,_tmpRxGroupListId,_tmpCallType,_tmpTalkerAlias,_tmpEmergencyProfileId,_tmpAnalogRxToneType,_tmpAnalogRxToneValue,_tmpAnalogTxToneType,_tmpAnalogTxToneValue,_tmpAnalogSquelch,_tmpAnalogMonitorEnabled,_tmpScanListId,_tmpPrivacyProfileId,_tmpAdmitCriteria,_tmpBusyChannelLockout,_tmpTimeoutSeconds,_tmpTimeoutPreAlertSeconds,_tmpChannelMode,_tmpGpsLoggingEnabled,_tmpRecordingEnabled,_tmpFavorite,_tmpCreatedAt,_tmpUpdatedAt);
          _result.add(_item);
        }
        // Rows come back ordered by position within the requested zone.
        return _result;
      } finally {
        // The statement is closed on every exit from the lambda, normal or exceptional.
        _stmt.close();
      }
    });
  }

  // Loads one channel by id, or null when no row matches. In performSuspending, true marks the
  // work read-only and false skips a transaction, since a single SELECT needs none. A null id
  // binds NULL, which matches no row, so the result is null.
  @Override
  public Object get(final String id, final Continuation<? super ChannelEntity> $completion) {
    // The WHERE clause compares id with equality, so lookups are exact and case-sensitive under
    // SQLite's default text comparison.
    final String _sql = "SELECT * FROM channels WHERE id = ?";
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
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
        final int _columnIndexOfMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mode");
        final int _columnIndexOfRxFrequencyHz = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rxFrequencyHz");
        final int _columnIndexOfTxFrequencyHz = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "txFrequencyHz");
        final int _columnIndexOfReceiveOnly = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receiveOnly");
        final int _columnIndexOfBandwidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bandwidth");
        final int _columnIndexOfPower = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "power");
        final int _columnIndexOfColorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "colorCode");
        final int _columnIndexOfReceiveTimeSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receiveTimeSlot");
        final int _columnIndexOfTransmitTimeSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transmitTimeSlot");
        final int _columnIndexOfRadioProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "radioProfileId");
        final int _columnIndexOfContactId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactId");
        final int _columnIndexOfRxGroupListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rxGroupListId");
        final int _columnIndexOfCallType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "callType");
        final int _columnIndexOfTalkerAlias = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "talkerAlias");
        final int _columnIndexOfEmergencyProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emergencyProfileId");
        final int _columnIndexOfAnalogRxToneType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogRxToneType");
        final int _columnIndexOfAnalogRxToneValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogRxToneValue");
        final int _columnIndexOfAnalogTxToneType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogTxToneType");
        final int _columnIndexOfAnalogTxToneValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogTxToneValue");
        final int _columnIndexOfAnalogSquelch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogSquelch");
        final int _columnIndexOfAnalogMonitorEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "analogMonitorEnabled");
        final int _columnIndexOfScanListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scanListId");
        final int _columnIndexOfPrivacyProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "privacyProfileId");
        final int _columnIndexOfAdmitCriteria = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "admitCriteria");
        final int _columnIndexOfBusyChannelLockout = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "busyChannelLockout");
        final int _columnIndexOfTimeoutSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeoutSeconds");
        final int _columnIndexOfTimeoutPreAlertSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timeoutPreAlertSeconds");
        final int _columnIndexOfChannelMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelMode");
        final int _columnIndexOfGpsLoggingEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsLoggingEnabled");
        final int _columnIndexOfRecordingEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingEnabled");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final ChannelEntity _result;
        // step is called at most once, so if several rows ever matched, only the first is decoded
        // and the rest are ignored.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final int _tmpPosition;
          _tmpPosition = (int) (_stmt.getLong(_columnIndexOfPosition));
          final RadioMode _tmpMode;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfMode)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfMode);
          }
          _tmpMode = __linkdTypeConverters.stringToRadioMode(_tmp);
          final long _tmpRxFrequencyHz;
          _tmpRxFrequencyHz = _stmt.getLong(_columnIndexOfRxFrequencyHz);
          final long _tmpTxFrequencyHz;
          _tmpTxFrequencyHz = _stmt.getLong(_columnIndexOfTxFrequencyHz);
          final boolean _tmpReceiveOnly;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfReceiveOnly));
          _tmpReceiveOnly = _tmp_1 != 0;
          final Bandwidth _tmpBandwidth;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfBandwidth)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfBandwidth);
          }
          // Bandwidth text, or null for a NULL column, is handed to stringToBandwidth, as in the
          // flow readers.
          _tmpBandwidth = __linkdTypeConverters.stringToBandwidth(_tmp_2);
          final PowerLevel _tmpPower;
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfPower)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfPower);
          }
          _tmpPower = __linkdTypeConverters.stringToPower(_tmp_3);
          final Integer _tmpColorCode;
          if (_stmt.isNull(_columnIndexOfColorCode)) {
            _tmpColorCode = null;
          } else {
            _tmpColorCode = (int) (_stmt.getLong(_columnIndexOfColorCode));
          }
          final Integer _tmpReceiveTimeSlot;
          if (_stmt.isNull(_columnIndexOfReceiveTimeSlot)) {
            _tmpReceiveTimeSlot = null;
          } else {
            _tmpReceiveTimeSlot = (int) (_stmt.getLong(_columnIndexOfReceiveTimeSlot));
          }
          final Integer _tmpTransmitTimeSlot;
          if (_stmt.isNull(_columnIndexOfTransmitTimeSlot)) {
            _tmpTransmitTimeSlot = null;
          } else {
            _tmpTransmitTimeSlot = (int) (_stmt.getLong(_columnIndexOfTransmitTimeSlot));
          }
          final String _tmpRadioProfileId;
          if (_stmt.isNull(_columnIndexOfRadioProfileId)) {
            _tmpRadioProfileId = null;
          } else {
            _tmpRadioProfileId = _stmt.getText(_columnIndexOfRadioProfileId);
          }
          final String _tmpContactId;
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null;
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId);
          }
          final String _tmpRxGroupListId;
          if (_stmt.isNull(_columnIndexOfRxGroupListId)) {
            _tmpRxGroupListId = null;
          } else {
            _tmpRxGroupListId = _stmt.getText(_columnIndexOfRxGroupListId);
          }
          final CallType _tmpCallType;
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfCallType)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfCallType);
          }
          _tmpCallType = __linkdTypeConverters.stringToCallType(_tmp_4);
          final String _tmpTalkerAlias;
          if (_stmt.isNull(_columnIndexOfTalkerAlias)) {
            _tmpTalkerAlias = null;
          } else {
            _tmpTalkerAlias = _stmt.getText(_columnIndexOfTalkerAlias);
          }
          final String _tmpEmergencyProfileId;
          if (_stmt.isNull(_columnIndexOfEmergencyProfileId)) {
            _tmpEmergencyProfileId = null;
          } else {
            _tmpEmergencyProfileId = _stmt.getText(_columnIndexOfEmergencyProfileId);
          }
          final String _tmpAnalogRxToneType;
          if (_stmt.isNull(_columnIndexOfAnalogRxToneType)) {
            _tmpAnalogRxToneType = null;
          } else {
            _tmpAnalogRxToneType = _stmt.getText(_columnIndexOfAnalogRxToneType);
          }
          final String _tmpAnalogRxToneValue;
          if (_stmt.isNull(_columnIndexOfAnalogRxToneValue)) {
            _tmpAnalogRxToneValue = null;
          } else {
            _tmpAnalogRxToneValue = _stmt.getText(_columnIndexOfAnalogRxToneValue);
          }
          final String _tmpAnalogTxToneType;
          if (_stmt.isNull(_columnIndexOfAnalogTxToneType)) {
            _tmpAnalogTxToneType = null;
          } else {
            _tmpAnalogTxToneType = _stmt.getText(_columnIndexOfAnalogTxToneType);
          }
          final String _tmpAnalogTxToneValue;
          if (_stmt.isNull(_columnIndexOfAnalogTxToneValue)) {
            _tmpAnalogTxToneValue = null;
          } else {
            _tmpAnalogTxToneValue = _stmt.getText(_columnIndexOfAnalogTxToneValue);
          }
          final int _tmpAnalogSquelch;
          _tmpAnalogSquelch = (int) (_stmt.getLong(_columnIndexOfAnalogSquelch));
          final boolean _tmpAnalogMonitorEnabled;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfAnalogMonitorEnabled));
          _tmpAnalogMonitorEnabled = _tmp_5 != 0;
          final String _tmpScanListId;
          if (_stmt.isNull(_columnIndexOfScanListId)) {
            _tmpScanListId = null;
          } else {
            _tmpScanListId = _stmt.getText(_columnIndexOfScanListId);
          }
          final String _tmpPrivacyProfileId;
          if (_stmt.isNull(_columnIndexOfPrivacyProfileId)) {
            _tmpPrivacyProfileId = null;
          } else {
            _tmpPrivacyProfileId = _stmt.getText(_columnIndexOfPrivacyProfileId);
          }
          final AdmitCriteria _tmpAdmitCriteria;
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfAdmitCriteria)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfAdmitCriteria);
          }
          _tmpAdmitCriteria = __linkdTypeConverters.stringToAdmit(_tmp_6);
          final boolean _tmpBusyChannelLockout;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfBusyChannelLockout));
          _tmpBusyChannelLockout = _tmp_7 != 0;
          final int _tmpTimeoutSeconds;
          _tmpTimeoutSeconds = (int) (_stmt.getLong(_columnIndexOfTimeoutSeconds));
          final int _tmpTimeoutPreAlertSeconds;
          _tmpTimeoutPreAlertSeconds = (int) (_stmt.getLong(_columnIndexOfTimeoutPreAlertSeconds));
          final ChannelMode _tmpChannelMode;
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfChannelMode)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfChannelMode);
          }
          _tmpChannelMode = __linkdTypeConverters.stringToChannelMode(_tmp_8);
          final boolean _tmpGpsLoggingEnabled;
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfGpsLoggingEnabled));
          _tmpGpsLoggingEnabled = _tmp_9 != 0;
          final boolean _tmpRecordingEnabled;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfRecordingEnabled));
          _tmpRecordingEnabled = _tmp_10 != 0;
          final boolean _tmpFavorite;
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_11 != 0;
          final Instant _tmpCreatedAt;
          final String _tmp_12;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_12 = null;
          } else {
            _tmp_12 = _stmt.getText(_columnIndexOfCreatedAt);
          }
          _tmpCreatedAt = __linkdTypeConverters.stringToInstant(_tmp_12);
          final Instant _tmpUpdatedAt;
          final String _tmp_13;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_13 = null;
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          _tmpUpdatedAt = __linkdTypeConverters.stringToInstant(_tmp_13);
          // Built with the same positional order as the list readers; a mismatch here would affect
          // only single-channel lookups.
          _result = new ChannelEntity(_tmpId,_tmpZoneId,_tmpName,_tmpPosition,_tmpMode,_tmpRxFrequencyHz,_tmpTxFrequencyHz,_tmpReceiveOnly,_tmpBandwidth,_tmpPower,_tmpColorCode,_tmpReceiveTimeSlot,_tmpTransmitTimeSlot,_tmpRadioProfileId,_tmpContactId,_tmpRxGroupListId,_tmpCallType,_tmpTalkerAlias,_tmpEmergencyProfileId,_tmpAnalogRxToneType,_tmpAnalogRxToneValue,_tmpAnalogTxToneType,_tmpAnalogTxToneValue,_tmpAnalogSquelch,_tmpAnalogMonitorEnabled,_tmpScanListId,_tmpPrivacyProfileId,_tmpAdmitCriteria,_tmpBusyChannelLockout,_tmpTimeoutSeconds,_tmpTimeoutPreAlertSeconds,_tmpChannelMode,_tmpGpsLoggingEnabled,_tmpRecordingEnabled,_tmpFavorite,_tmpCreatedAt,_tmpUpdatedAt);
        } else {
          // No matching row means null; callers must handle the absent case instead of expecting
          // an exception.
          _result = null;
        }
        // Either the decoded channel or null, delivered through the suspending call.
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets the favorite flag and the caller-supplied updatedAt on one channel in a single UPDATE
  // inside a write transaction, and returns how many rows changed. The method reads no clock, so
  // the timestamp is exactly what the caller passes. A null or unknown id changes nothing and
  // returns 0.
  @Override
  public Object setFavorite(final String id, final boolean favorite, final Instant updatedAt,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE channels SET favorite = ?, updatedAt = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Placeholder 1 takes the flag as 1 or 0, the same encoding the insert adapter uses.
        final int _tmp = favorite ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // The timestamp goes through the same instantToString as createdAt and updatedAt on
        // insert, so readers parse both paths alike; a null result is stored as NULL.
        final String _tmp_1 = __linkdTypeConverters.instantToString(updatedAt);
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, _tmp_1);
        }
        // The id is bound last because it fills the WHERE placeholder, the third question mark in
        // the SQL.
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // An UPDATE produces no result rows, so one step runs it to completion.
        _stmt.step();
        // Reads the number of rows the just-finished UPDATE modified. With id matching at most one
        // row this is 1 when the channel exists and 0 when it does not.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes the row with the given id inside a write transaction. It reports nothing back, so
  // deleting an unknown or null id is a silent no-op rather than an error.
  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM channels WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step executes the DELETE; the returned Unit carries no count of removed rows.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Detaches every channel that references the given privacy profile by setting its
  // privacyProfileId to NULL, leaving the channels otherwise intact. For example, if three
  // channels hold profile p1 and one holds p2, the three become NULL and the p2 channel is
  // untouched. A null argument matches nothing.
  @Override
  public Object clearPrivacyProfile(final String profileId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE channels SET privacyProfileId = NULL WHERE privacyProfileId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (profileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileId);
        }
        // All matching rows are updated by this single step; no count is returned, so callers
        // cannot tell whether any channel referenced the profile.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list, meaning no converter has to be supplied to the database from outside;
  // the converter used by this class comes from its own field initializer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
