/*
 * Serializable x/y pair that places a node on the designer canvas. Both coordinates read 0 until
 * they are set.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * 节点在设计器中的位置
 */
public class Position implements Serializable {

    private int x;

    private int y;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
