package unnamed;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelCoroutine;
import kotlinx.coroutines.channels.ChannelResult;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.selects.SelectClause1;

/** A coroutine that sends into its channel and closes it when it ends, as kotlinx's produce does. */
public class ProducerJob extends ChannelCoroutine<Object> implements ProducerScope<Object> {
    public ProducerJob(CoroutineContext context, Channel<Object> channel) {
        // The two flags attach this coroutine to the parent job in context and start it active, as
        // produce does.
        super(context, channel, true, true);
    }

    /** Starts the producing lambda with this coroutine as its receiver. */
    public void start(CoroutineStart start, Object receiver, RawSuspendFunction2 block) {
        super.start(start, receiver, block);
    }

    /** The channel's receive-catching clause, for a select. */
    public ReceiveClause receiveClause() {
        SelectClause1<ChannelResult<Object>> clause = getOnReceiveCatching();
        // The clause object and its cancellation constructor are passed on unchanged, so a select
        // sees the channel's own clause.
        return new ReceiveClause(clause.getClauseObject(), clause.getOnCancellationConstructor());
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    @Override
    protected void onCompleted(Unit value) {
        // A normal end closes the channel with no cause, so receivers see it as closed rather than
        // failed.
        get_channel().close(null);
    }

    @Override
    protected void onCancelled(Throwable cause, boolean handled) {
        // close answers false when the channel was already closed.
        boolean processed = get_channel().close(cause);
        // In that case, and when no parent handled the cause, the context's exception handler gets
        // it so it is not lost.
        if (!processed && !handled) CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), cause);
    }
}
