/*
 * Holds one stream's priority: a weight, the stream it depends on, and whether that dependency is
 * exclusive. The defaults are weight 16, stream 0 and not exclusive, and setPriority replaces all
 * three at once.
 */
package jeus.servlet.connection.unified.http2;

public class Http2Priority {

	private int weight = 16;

	private int dependsOnStreamId = 0;

	private boolean exclusive = false;

	public void setPriority(int weight, int dependsOnStreamId, boolean exclusive) {
		this.weight = weight;
		this.dependsOnStreamId = dependsOnStreamId;
		this.exclusive = exclusive;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getDependsOnStreamId() {
		return dependsOnStreamId;
	}

	public void setDependsOnStreamId(int dependsOnStreamId) {
		this.dependsOnStreamId = dependsOnStreamId;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}
}
