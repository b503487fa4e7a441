package org.velvevex.wisdom.activities.game;

/**
 * 所有用到地图的 Activity 用到的通用接口.
 */
public interface MapActivity {
    /**
     * 每个继承 {@code MapActivity} 的 Activity 都需要实现这个函数, 用于给它的
     * 基类提供其所使用的地图 {@code mapId}.
     * @return 这个 Activity 所使用的地图 {@code mapId}.
     */
    String getMapId();

    /**
     * 当前用户在指定地图中是否已经有了新分配的任务, 并且这个新任务可以由用户开始.
     * @param fullRefresh {@code true} 表示需要 Activity 将整个地图界面更新.
     */
    void updateSuggestedAnchor(boolean fullRefresh);

    /**
     * 当前 Activity 展示地图中的某个节目已经拿到了若干个星星.
     * @param slug 节目的 {@code slug}. 应该只有在当前地图中展示的情况下才需要发出这个事件.
     */
    void presentEpisodeStars(String slug);

    /**
     * 当前 Activity 认为某个作业需要进行展示, 以告知用户可以尝试做这个作业.
     * @param hintId 对应作业的 {@code hintId}, 是一个随机生成的对象 {@code id}. 我们
     *               不需要也不应该对 {@code hintId} 进行读取.
     */
    void presentNewAssignment(String hintId);
}
