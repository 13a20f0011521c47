// Replaces the storage array's SDK: TLV package codec (own binary layout).
package com.huawei.thirdpart.ism.tlv;

import com.huawei.thirdpart.ism.connection.IRecordValidator;
import com.huawei.thirdpart.ism.exception.IsmException;
import com.huawei.thirdpart.ism.tlv.bean.DataPackage;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.docoder.ParamType;
import com.huawei.thirdpart.ism.tlv.lang.IsmInteger;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt8;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Big-endian layout. Head (28 bytes): magic "TLV1", u16 version 1, u16 serial, i32 return code,
 * i64 command word, i32 record count, i32 body length. Body: u16 session key length + UTF-8 key,
 * then per record i64 msg code, i32 param count, and per param i32 index, u8 type
 * ({@link ParamType} code) and the value: nothing (EMPTY), i32 length + UTF-8 (STRING), i32
 * (SIGN_INT), i64 (LONG, ISM_INT), f64 (DOUBLE), u8 (BOOL, UNSIGN_INT8), u32 (UNSIGN_INT).
 */
public final class TLVUtils {
    public static final int HEAD_LENGTH = 28;

    private static final int MAGIC = 0x544C5631;

    private static final long DECODE_ERROR = 65540L;

    private static final AtomicInteger SERIAL = new AtomicInteger();

    private TLVUtils() {
    }

    public static List<Param> addParam(List<Param> base, Param... extra) {
        List<Param> params = new ArrayList<>(base);
        params.addAll(Arrays.asList(extra));
        return params;
    }

    public static List<Param> paramList(Param... params) {
        return new ArrayList<>(Arrays.asList(params));
    }

    public static boolean containTag(Record record, int tag) {
        return record != null && record.getParam(tag) != null;
    }

    public static DataPackage param2DP(long cmd, List<Param> params) {
        return param2DP(cmd, "", params);
    }

    /**
     * A request package: one record whose msg code is the command word.
     */
    public static DataPackage param2DP(long cmd, String sessionKey, List<Param> params) {
        DataPackage dp = new DataPackage();
        dp.getHead().setCmdWord(cmd);
        dp.getHead().setSerial((short) (SERIAL.incrementAndGet() & 0x7FFF));
        dp.setSessionKey(sessionKey);
        Record record = new Record(cmd);
        params.forEach(record::addParam);
        dp.getRecordset().add(record);
        return dp;
    }

    public static byte[] toByteArray(DataPackage dp) {
        try {
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bodyBytes);
            byte[] key = dp.getSessionKey().getBytes(StandardCharsets.UTF_8);
            body.writeShort(key.length);
            body.write(key);
            for (Record record : dp.getRecordset()) {
                body.writeLong(record.getMsgCode());
                body.writeInt(record.getParams().size());
                for (Param param : record.getParams()) {
                    writeParam(body, param);
                }
            }
            ByteBuffer out = ByteBuffer.allocate(HEAD_LENGTH + bodyBytes.size());
            out.putInt(MAGIC).putShort((short) 1).putShort(dp.getHead().getSerial()).putInt(dp.getHead().getRetCode())
                    .putLong(dp.getHead().getCmdWord()).putInt(dp.getRecordset().size()).putInt(bodyBytes.size())
                    .put(bodyBytes.toByteArray());
            return out.array();
        } catch (IOException e) {
            throw new IsmException(DECODE_ERROR, e);
        }
    }

    private static void writeParam(DataOutputStream out, Param param) throws IOException {
        Object value = param.getValue();
        ParamType type = ParamType.of(value);
        out.writeInt(param.getIndex());
        out.writeByte(type.getCode());
        switch (type) {
            case STRING:
                byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
                break;
            case SIGN_INT:
                out.writeInt((Integer) value);
                break;
            case LONG:
            case ISM_INT:
                out.writeLong(((Number) value).longValue());
                break;
            case DOUBLE:
                out.writeDouble((Double) value);
                break;
            case BOOL:
                out.writeByte((Boolean) value ? 1 : 0);
                break;
            case UNSIGN_INT:
                out.writeInt(((Number) value).intValue());
                break;
            case UNSIGN_INT8:
                out.writeByte(((Number) value).intValue());
                break;
            default:
                break;
        }
    }

    public static DataPackage decode(byte[] headPlusBody) {
        return decode(headPlusBody, null);
    }

    /**
     * Decodes one package; the validator, if any, is kept on it and checks the decoded records.
     */
    public static DataPackage decode(byte[] bytes, IRecordValidator validator) {
        DataPackage dp = new DataPackage();
        dp.setRecordValidator(validator);
        if (bytes == null || bytes.length == 0) {
            return dp;
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(bytes);
            if (in.getInt() != MAGIC) {
                throw new IsmException(DECODE_ERROR);
            }
            in.getShort();
            dp.getHead().setSerial(in.getShort());
            dp.getHead().setRetCode(in.getInt());
            dp.getHead().setCmdWord(in.getLong());
            int count = in.getInt();
            if (in.getInt() != bytes.length - HEAD_LENGTH) {
                throw new IsmException(DECODE_ERROR);
            }
            dp.setSessionKey(readString(in, in.getShort() & 0xFFFF));
            for (int i = 0; i < count; i++) {
                Record record = new Record(in.getLong());
                int params = in.getInt();
                for (int j = 0; j < params; j++) {
                    int index = in.getInt();
                    ParamType type = ParamType.of(in.get() & 0xFF);
                    record.addParam(new Param(index, type, readValue(in, type)));
                }
                dp.getRecordset().add(record);
            }
        } catch (BufferUnderflowException | IllegalArgumentException | NegativeArraySizeException e) {
            throw new IsmException(DECODE_ERROR, e);
        }
        if (validator != null) {
            validator.validate(dp.getRecordset());
        }
        return dp;
    }

    private static Object readValue(ByteBuffer in, ParamType type) {
        switch (type) {
            case STRING:
                return readString(in, in.getInt());
            case SIGN_INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case ISM_INT:
                return new IsmInteger(in.getLong());
            case DOUBLE:
                return in.getDouble();
            case BOOL:
                return in.get() != 0;
            case UNSIGN_INT:
                return new UnsignedInt32(in.getInt());
            case UNSIGN_INT8:
                return new UnsignedInt8(in.get());
            default:
                return null;
        }
    }

    private static String readString(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
