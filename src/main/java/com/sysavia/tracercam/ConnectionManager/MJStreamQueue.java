/*
 * Bounded blocking FIFO shared by producer and consumer threads. push() waits while the queue
 * holds mQueueLength items, and pop() waits while it is empty. Both use one ReentrantLock with
 * separate not-full and not-empty conditions, and each signals the other's condition after
 * changing the count. Items sit in a linked list between two sentinel nodes.
 */
package com.sysavia.tracercam.ConnectionManager;

import android.os.Handler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MJStreamQueue<DATA_TYPE> {

	private static final String TAG = "MJStreamQueue";
	
	final Lock mQueueLock = new ReentrantLock();
	final Condition mQueueNotFullCondition = mQueueLock.newCondition();
	final Condition mQueueNotEmptyCondition = mQueueLock.newCondition();
	
	/**
	 * These are sent after every push that leaves two or more items and after every pop that
	 * leaves one or fewer, not only when the count crosses the mark.
	 */
	public static final int MSG_LOW_WATER_MARK = 257;
	public static final int MSG_HIGH_WATER_MARK = 258;
	Handler mWaterMarkHandler = null;
	
	private static final int PREDEFINED_QUEUE_LENGTH = 3;
	private static final int PREDEFINED_LOW_WATER_MARK = 1;
	private static final int PREDEFINED_HIGH_WATER_MARK = 2;
	private int mQueueLength = PREDEFINED_QUEUE_LENGTH;
	
	class QueueElement<ELEMENT_TYPE> {
		public ELEMENT_TYPE element;
		public QueueElement<ELEMENT_TYPE> next;
	}
	/**
	 * headOfQueue.next is the first item, or tailOfQueue when the queue is empty. tailOfQueue.next
	 * is the last item, or headOfQueue when empty. The last item's next is always tailOfQueue.
	 */
	class QueueStructure<QUEUE_TYPE> {
		public int count;
		public QueueElement<QUEUE_TYPE> tailOfQueue;
		public QueueElement<QUEUE_TYPE> headOfQueue;
		
		public QueueStructure() {
			this.count = 0;
			this.tailOfQueue = new QueueElement<QUEUE_TYPE>();
			this.headOfQueue = new QueueElement<QUEUE_TYPE>();
			
			this.tailOfQueue.element = null;
			this.tailOfQueue.next = this.headOfQueue;
			this.headOfQueue.element = null;
			this.headOfQueue.next = this.tailOfQueue;
		}
	}
	private QueueStructure<DATA_TYPE> mQueue;
	
	public MJStreamQueue(){//default
		this.mQueueLength = PREDEFINED_QUEUE_LENGTH;
		this.mQueue = new QueueStructure<DATA_TYPE>();
	}
	public MJStreamQueue(int length){
		this.mQueueLength = length;
		this.mQueue = new QueueStructure<DATA_TYPE>();
	}
	public int getSize() {
		return this.mQueue.count;
	}
	public DATA_TYPE pop() throws InterruptedException {
		DATA_TYPE element = null;
		
		mQueueLock.lock();
		try{
			while(mQueue.count == 0){
				mQueueNotEmptyCondition.await();
			}
			
			QueueElement<DATA_TYPE> curElement = this.mQueue.headOfQueue.next;
			element = curElement.element;
			this.mQueue.headOfQueue.next = curElement.next;
			// If the removed item was the only one, tail must point back to head; otherwise the
			// next push would link onto the detached node and be lost.
			if(this.mQueue.tailOfQueue.next == curElement){
				this.mQueue.tailOfQueue.next = this.mQueue.headOfQueue;
			}
			--this.mQueue.count;
			mQueueNotFullCondition.signal();
			
			if(this.mQueue.count <= PREDEFINED_LOW_WATER_MARK){
				if(mWaterMarkHandler != null){
					mWaterMarkHandler.sendEmptyMessage(MSG_LOW_WATER_MARK);
				}
			}
		}finally{
			mQueueLock.unlock();
		}
		
		return element;
	}
	public void setWaterMarkHandler(Handler msgHandler){
		this.mWaterMarkHandler = msgHandler;
	}
	public boolean push(DATA_TYPE element) throws InterruptedException{
		mQueueLock.lock();
		try{
			while(this.mQueue.count == mQueueLength){
				this.mQueueNotFullCondition.await();
			}
			
			// Links the new node after the current last node, or after head when empty. With the
			// default length of 3, a fourth push blocks until a pop.
			QueueElement<DATA_TYPE> curElement = this.mQueue.tailOfQueue.next;
			
			QueueElement<DATA_TYPE> newElement = new QueueElement<DATA_TYPE>();
			newElement.element = element;
			newElement.next = this.mQueue.tailOfQueue;
			
			curElement.next = newElement;
			this.mQueue.tailOfQueue.next = newElement;
			
			++this.mQueue.count;
			mQueueNotEmptyCondition.signal();
			
			if(this.mQueue.count >= PREDEFINED_HIGH_WATER_MARK){
				if(mWaterMarkHandler != null){
					mWaterMarkHandler.sendEmptyMessage(MSG_HIGH_WATER_MARK);
				}
			}
		}finally{
			mQueueLock.unlock();
		}
		return true;
	}
}
