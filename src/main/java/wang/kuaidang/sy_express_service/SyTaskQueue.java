/*
 * Keeps an in-memory first-in-first-out list of SyTask entries. push appends a task unless an
 * entry with the same non-empty id can be overwritten in place, and rpop removes the oldest entry
 * and returns just its value. A running flag sits beside the list: push and rpop never read it,
 * while reset and clear both empty the list and set the flag to on and off respectively.
 * getInstance builds a fresh queue on each call.
 */
package wang.kuaidang.sy_express_service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 消息队列
 */
public class SyTaskQueue {

    /**
     * log
     */
    private final String TAG = "SyMsgQueue";

    /**
     * 待执行消息队列
     */
    private ArrayList<SyTask> queueList = new ArrayList<>();

    /**
     * 消息队列运行状态
     *  true:正在执行;
     *  false:挂起待命;
     */
    private Boolean isRunning = false;

    /**
     * 构造函数
     */
    public SyTaskQueue() {
    }

    /**
     * 获得实例对象
     * @return SyTaskQueue
     */
    public static SyTaskQueue getInstance() {
        return new SyTaskQueue();
    }

    /**
     * 投递消息队列
     * @param task Task
     */
    public void push(SyTask task) {
        Log.d(TAG, "push->start");
        Boolean isCover = false;
        //覆盖检查：如果 id有命中、同时 isCover为 true，则直接覆盖
        if (queueList.size() > 0){
            for (SyTask item : queueList) {
                // An incoming task with a null or empty id never matches, so it is always
                // appended.
                if (task.getId() != null && !"".equals(task.getId()) && task.getId().equals(item.getId())){
                    // Without the cover flag a matching id is ignored and the task is added again,
                    // e.g. two pushes of id "a" leave two entries.
                    if (task.isCover()){
                        // Only name and value are copied, so the existing entry keeps its queue
                        // position.
                        item.setName(task.getName());
                        item.setValue(task.getValue());
                        isCover = true;
                        Log.d(TAG, "queueList->cover");
                        break;
                    }
                }
            }
        }
        if (!isCover){
            Log.d(TAG, "queueList->add");
            queueList.add(task);
        }
        Log.d(TAG, "queueList->\u6570\u91cf\uff1a" + queueList.size());
    }

    /**
     * 获取第一条队列内容
     * @return String
     */
    public String rpop() {
        //队列非空
        if(queueList.size() > 0){
            //获得第一条消息内容
            String msg = queueList.get(0).getValue();
            //移除第一条消息
            queueList.remove(0);
            Log.d(TAG, "queueList->\u8fd8\u5269\uff1a" + queueList.size());
            return msg;
        }else{
            // Null is what callers see for an empty queue.
            return null;
        }
    }

    /**
     * 暂停队列
     */
    public void pauseRunning() {
        isRunning = false;
    }

    /**
     * 启动队列
     */
    public void startRunning() {
        isRunning = true;
    }

    /**
     * 队列是否运行中：
     * @return 是否
     */
    public Boolean isRunning() {
        return isRunning;
    }

    /**
     * 重置队列
     */
    public void reset() {
        // Unlike clear, this leaves the queue marked as running.
        isRunning = true;
        queueList.clear();
    }

    /**
     * 清空队列
     */
    public void clear() {
        this.pauseRunning();
        queueList.clear();
    }

}
