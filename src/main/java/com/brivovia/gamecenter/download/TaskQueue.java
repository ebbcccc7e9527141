/*
 * A worker thread that takes items from a blocking queue in order, runs each Runnable on itself
 * and ends at the first other object. The no-argument constructor gives it a private, named queue;
 * the other constructor shares a caller's queue.
 */
package com.brivovia.gamecenter.download;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskQueue extends Thread{

    private BlockingQueue<Object> mQueue;

    public TaskQueue(){
        setName(getClass().getSimpleName());
        mQueue = new LinkedBlockingQueue<Object>();
    }

    public TaskQueue(BlockingQueue<Object> blockingQueue){
        mQueue = blockingQueue;
    }

    public void stopTaskQueue(){
        mQueue.add(new Object());
    }

    public void scheduleTask(Runnable task){
        mQueue.add(task);
    }

    @Override
    public void run() {
        for(;;){
            try {
                Object o = mQueue.take();
                if(o instanceof Runnable){
                    ((Runnable)o).run();
                }else{
                    break;
                }
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop goes back to waiting.
                e.printStackTrace();
            }
        }
    }

}
