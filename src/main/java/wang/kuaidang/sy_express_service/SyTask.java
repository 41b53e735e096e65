/*
 * A plain holder for one queued task: an id that is the empty string until set, a name, a value
 * and a cover flag. Each has a getter and setter and none checks its input.
 */
package wang.kuaidang.sy_express_service;

/**
 * 队列任务
 */
public class SyTask {

    /**
     * 任务标识，未设置时为空字符串
     */
    private String id = "";

    /**
     * 任务名称
     */
    private String name;

    /**
     * 任务内容
     */
    private String value;

    /**
     * 同一 id 的任务是否覆盖
     */
    private boolean cover = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }
}
