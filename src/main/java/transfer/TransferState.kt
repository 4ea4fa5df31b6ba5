package transfer

/** State of a manual transfer run, as ManualTransferWorker's companion holds it; nothing reads it yet. */
class TransferState
