/*
 * Receives push messages over pipes accepted from a pipeset and routes them to named handlers, and
 * sends a set of arguments to each accepted pipe. A worker thread waits on the monitor and turns
 * ready keys into MonEvent actions on the sequencer. Handler registration, editor commits and
 * teardown are queued on that same sequencer, which runs one action at a time, so the handler map
 * and the current pipe change only inside those actions. Monitor key 0 stands for the pipeset and
 * key 1 for the current pipe.
 */
package one.transport.ut2.pipes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import one.transport.ut2.dict.UTPipesDict;
import one.transport.ut2.ntv.UT2Cluster;
import one.transport.ut2.ntv.UT2Mon;
import one.transport.ut2.ntv.UT2Pipe;
import one.transport.ut2.ntv.UT2Pipeset;
import one.transport.ut2.ntv.UT2StreamCfg;
import one.transport.ut2.utils.concurrency.ChainExecutor;
import one.transport.ut2.utils.concurrency.ChainExecutorBuilder;
import one.transport.ut2.utils.message.Message;
import one.transport.ut2.utils.message.MessageBuf;
import one.transport.ut2.utils.message.MessageUtils;
import one.transport.ut2.utils.message.MessageWriter;

public class UTPipes {

	/**
	 * Maps a handler name to its handler and executor. It is read and written only inside
	 * sequencer actions, and a repeated name replaces the earlier entry.
	 */
	private final Map<String, HandlerPair> handlers = new HashMap<>();
	/**
	 * When run, it closes the pipe, pipeset and monitor, and the sequencer runs nothing after it.
	 */
	private final SeqKiller seqKiller = new SeqKiller();
	private final Worker worker = new Worker();
	private final ChainExecutor sequencer;
	private final UT2Mon mon;
	private final UT2Pipeset pipeset;
	/**
	 * The most recently accepted pipe, or null. It is replaced on each accept and cleared once it
	 * reports closed.
	 */
	private Pipe currPipe;
	private volatile boolean active = true;
	/**
	 * Sent whole to each newly accepted pipe, and to the current pipe whenever it changes. Only
	 * Commit writes it.
	 */
	private volatile Message activeArgs = Message.EMPTY;

	public UTPipes(UT2Cluster cluster, UT2StreamCfg cfg, Executor executor) {
		this.sequencer = ChainExecutorBuilder.create(executor);
		this.mon = new UT2Mon(cluster.getPool());
		this.pipeset = new UT2Pipeset(cluster, cfg);
		// The pipeset is reported by the monitor as key 0, and each accepted pipe registers as key
		// 1.
		pipeset.setMon(mon, 0);
	}

	public void start() {
		worker.start();
	}

	/**
	 * Order matters. Waking the monitor lets select return before its 1000 ms timeout. Joining the
	 * worker stops new MonEvents. Once everything queued before seqKiller has run, it closes the
	 * current pipe, the pipeset and the monitor and opens the latch. An interrupt ends the wait
	 * silently.
	 */
	public void close() {
		try {
			active = false;
			mon.wake();
			worker.join();
			sequencer.execute(seqKiller);
			seqKiller.latch.await();
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Registration is queued, not applied at once, so the handler only sees pushes from MonEvents
	 * queued after it.
	 */
	public void addHandler(String name, Executor executor, Handler handler) {
		HandlerPair pair = new HandlerPair(handler, executor);
		AddHandler action = new AddHandler(name, pair);
		sequencer.execute(action);
	}

	public Editor edit() {
		return new Editor();
	}

	/**
	 * Messages without a handler name are dropped. A tag is still stored when no handler is
	 * registered under that name.
	 */
	private void handle(Message msg) {
		String handler = msg.findOrEmpty(UTPipesDict.Push.HANDLER).asString();
		if (handler.isEmpty()) {
			return;
		}

		HandlerPair pair = handlers.get(handler);

		// The commit is queued, so the tag lands in activeArgs under /tags/<handler> after the
		// current MonEvent finishes.
		MessageBuf tagArg = msg.find(UTPipesDict.Push.TAG);
		if (tagArg != null) {
			new Editor()
					.put(new MessageBuf("/tags/" + handler), tagArg)
					.commit();
		}

		// Signal and body become separate tasks on the handler's own executor, and the signal is
		// submitted first.
		if (pair != null) {
			MessageBuf signal = msg.find(UTPipesDict.Push.SIGNAL);
			MessageBuf body = msg.find(UTPipesDict.Push.BODY);
			if (signal != null) {
				pair.executor.execute(pair.new Signal(signal));
			}
			if (body != null) {
				pair.executor.execute(pair.new BasicPush(body));
			}
		}
	}

	/**
	 * Each verified PSH message raises pshCnt, even if its VOL is missing or invalid, and one ACK
	 * then carries the running total. Example: batches of 3 and then 2 pushes send CNT 3 and then
	 * CNT 5.
	 */
	private void recvCurrent() {
		boolean hasNew = false;

		while (true) {
			byte[] recv = currPipe.back.recv();
			if (recv == null) {
				break;
			}
			Message msg = new Message(recv);
			if (!msg.verify() || !msg.findOrEmpty(UTPipesDict.OP).equals(UTPipesDict.OP_PSH))
				continue;
			hasNew = true;
			currPipe.pshCnt++;

			MessageBuf volArg = msg.find(UTPipesDict.VOL);
			if (volArg == null) continue;
			Message vol = new Message(volArg);
			if (!vol.verify()) continue;

			handle(vol);
		}

		// No ACK is sent when only non-PSH or unverifiable messages arrived.
		if (hasNew) {
			currPipe.back.send(new MessageWriter()
				.put(UTPipesDict.OP, UTPipesDict.OP_ACK)
				.putInt(UTPipesDict.CNT, currPipe.pshCnt)
				.toByteArray());
		}

		// This is checked after draining, so messages that arrived before the close are still
		// handled. A null currPipe makes key 1 events do nothing until the next accept.
		if (currPipe.back.isClosed()) {
			currPipe.back.getError();
			currPipe.back.close();
			currPipe = null;
		}
	}

	/**
	 * Sends the full activeArgs as an UPD, not a delta. Callers must ensure currPipe is non-null.
	 */
	private void updateCurrent() {
		MessageWriter writer = new MessageWriter();
		writer.put(UTPipesDict.VOL, activeArgs);
		writer.put(UTPipesDict.OP, UTPipesDict.OP_UPD);
		currPipe.back.send(writer.toByteArray());
	}

	private class Pipe {
		final UT2Pipe back;
		/**
		 * Counts PSH messages on this pipe only, starting again from zero for each accepted pipe.
		 */
		int pshCnt = 0;

		Pipe(UT2Pipe back) {
			this.back = back;
		}
	}

	private static class HandlerPair {
		final Handler handler;
		final Executor executor;

		HandlerPair(Handler handler, Executor executor) {
			this.handler = handler;
			this.executor = executor;
		}

		class Signal implements Runnable {
			final MessageBuf signal;

			Signal(MessageBuf signal) {
				this.signal = signal;
			}

			@Override
			public void run() {
				handler.signal(signal.asString());
			}
		}

		class BasicPush implements Runnable {
			final MessageBuf body;

			BasicPush(MessageBuf body) {
				this.body = body;
			}

			@Override
			public void run() {
				handler.receive(body.getBytes());
			}
		}

	}

	/**
	 * Loops until close clears active. The 1000 ms timeout bounds the delay even without a wake,
	 * and all handling of the keys is left to the sequencer.
	 */
	private class Worker extends Thread {

		@Override
		public void run() {

			while (active) {
				int keys[] = mon.select(1000);
				if (keys.length > 0) {
					MonEvent action = new MonEvent(keys);
					sequencer.execute(action);
				}
			}

		}

	}

	private class AddHandler implements Runnable {
		final String name;
		final HandlerPair pair;

		AddHandler(String name, HandlerPair pair) {
			this.name = name;
			this.pair = pair;
		}

		@Override
		public void run() {
			handlers.put(name, pair);
		}
	}

	/**
	 * Names the sequencer as its kill target so the chain stops after it. The latch lets close
	 * wait for teardown.
	 */
	private class SeqKiller implements ChainExecutor.KillAction, Runnable {
		final CountDownLatch latch = new CountDownLatch(1);

		@Override
		public ChainExecutor getKillTarget() {
			return sequencer;
		}

		@Override
		public void run() {
			if (currPipe != null) {
				currPipe.back.close();
			}
			pipeset.close();
			mon.close();
			latch.countDown();
		}
	}

	private class MonEvent implements Runnable {
		final int[] keys;

		public MonEvent(int[] keys) {
			this.keys = keys;
		}

		@Override
		public void run() {
			for (int key : keys) {
				// Keys are handled in the order select returns them. A null from accept is
				// ignored.
				if (key == 0) {
					UT2Pipe pipe = pipeset.accept();
					if (pipe != null) {
						pipe.setMon(mon, 1);
						// A new pipe always replaces the current one: the old pipe is closed, then
						// the new one receives the current arguments.
						if (currPipe != null) {
							currPipe.back.close();
						}
						currPipe = new Pipe(pipe);
						updateCurrent();
					}
				}
				else if (key == 1 && currPipe != null) {
					recvCurrent();
				}
			}
		}
	}

	public class Editor {
		private final MessageWriter args = new MessageWriter();

		public Editor put(MessageBuf key, MessageBuf val) {
			args.put(key, val);
			return this;
		}

		public Editor put(MessageBuf key, MessageWriter val) {
			args.put(key, val);
			return this;
		}

		public void commit() {
			Commit action = new Commit();
			sequencer.execute(action);
		}

		private class Commit implements Runnable {
			final Message delta;

			Commit() {
				// The delta is built when commit is called, so puts made on this Editor afterwards
				// do not affect this commit.
				this.delta = args.build();
			}

			@Override
			public void run() {
				// Sends an update only when the merge changes the arguments, so repeating an
				// identical commit sends nothing.
				Message args = MessageUtils.unify(new Message[]{activeArgs, delta});
				if (!args.equals(activeArgs)) {
					activeArgs = args;
					if (currPipe != null) {
						updateCurrent();
					}
				}
			}
		}
	}

	/**
	 * Both callbacks run on the executor given to addHandler, not on the sequencer.
	 */
	public interface Handler {
		void signal(String signal);
		void receive(byte[] body);
	}

}
