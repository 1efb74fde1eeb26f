/*
 * Binder interface that delivers events to a listener and asks whether it is paused, possibly
 * across processes. Stub is the receiving side: it decodes incoming transactions and calls the
 * local onEvent or getPauseStatus. Proxy is the calling side: it packs the arguments into a
 * Parcel, sends them through transact and unpacks the int reply. asInterface chooses between the
 * two, and both ends must agree on DESCRIPTOR and the transaction codes. A static default
 * implementation can answer locally when a transaction is not handled.
 */
package com.zebra.wfwsupportlib.event;

public interface IWFWEventListener extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements com.zebra.wfwsupportlib.event.IWFWEventListener {

        /**
         * Every outgoing call writes this token, and enforceInterface checks it on receipt, so a
         * call that carries a different token is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.zebra.wfwsupportlib.event.IWFWEventListener";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION: onEvent uses the first call code and
         * getPauseStatus the next. Renumbering them breaks calls with a peer that still uses the
         * old numbering.
         */
        static final int TRANSACTION_onEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_getPauseStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.zebra.wfwsupportlib.event.IWFWEventListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder in the same process returns the local object directly, so no parceling
            // happens; otherwise a Proxy wraps the remote binder. A null binder gives null.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.zebra.wfwsupportlib.event.IWFWEventListener))) {
                return ((com.zebra.wfwsupportlib.event.IWFWEventListener) iin);
            }
            return new com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without requiring an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    com.zebra.wfwsupportlib.event.IWFWEvent _arg1;
                    // A leading int says whether an event follows: 0 means null, and any other
                    // value means the event is read through IWFWEvent.CREATOR.
                    if ((0 != data.readInt())) {
                        _arg1 = com.zebra.wfwsupportlib.event.IWFWEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    int _result = this.onEvent(_arg0, _arg1);
                    // The reply holds an exception header followed by the int result, which
                    // matches readException and then readInt in Proxy.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_getPauseStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPauseStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.zebra.wfwsupportlib.event.IWFWEventListener {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int onEvent(int eventType, com.zebra.wfwsupportlib.event.IWFWEvent event) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(eventType);
                    // Writes 1 followed by the event, or 0 for null, to match the flag that Stub
                    // reads. For example, onEvent(3, null) sends the token, then 3, then 0.
                    if ((event != null)) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.TRANSACTION_onEvent, _data, _reply, 0);
                    // If transact reports that the call was not handled and a default
                    // implementation is set, the call goes to that implementation locally and the
                    // reply is not read.
                    if (!_status && com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.getDefaultImpl() != null) {
                        return com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.getDefaultImpl().onEvent(eventType, event);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // The parcels return to the pool in finally, so they are recycled even when
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getPauseStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.TRANSACTION_getPauseStatus, _data, _reply, 0);
                    if (!_status && com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.getDefaultImpl() != null) {
                        return com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.getDefaultImpl().getPauseStatus();
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Process-wide fallback shared by all proxies; setDefaultImpl sets it at most once.
             */
            public static com.zebra.wfwsupportlib.event.IWFWEventListener sDefaultImpl;
        }

        public static boolean setDefaultImpl(com.zebra.wfwsupportlib.event.IWFWEventListener impl) {
            // Only the first non-null implementation is kept; later calls, and calls with null,
            // return false.
            if ((com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.Proxy.sDefaultImpl == null) && (impl != null)) {
                com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.zebra.wfwsupportlib.event.IWFWEventListener getDefaultImpl() {
            return com.zebra.wfwsupportlib.event.IWFWEventListener.Stub.Proxy.sDefaultImpl;
        }
    }

    int onEvent(int type, com.zebra.wfwsupportlib.event.IWFWEvent event) throws android.os.RemoteException;

    int getPauseStatus() throws android.os.RemoteException;

    /**
     * No-op listener that returns 0 for both calls and has no binder.
     */
    class Default implements com.zebra.wfwsupportlib.event.IWFWEventListener {
        @Override
        public int onEvent(int type, com.zebra.wfwsupportlib.event.IWFWEvent event) throws android.os.RemoteException {
            return 0;
        }

        @Override
        public int getPauseStatus() throws android.os.RemoteException {
            return 0;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
