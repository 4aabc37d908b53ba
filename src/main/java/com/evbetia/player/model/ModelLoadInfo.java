/*
 * Takes a snapshot of one model element's load state when constructed. It records the element's
 * name, status (error, complete, loading or queued), raw progress and total, and a human-readable
 * progress text. The status and label are fixed at construction; nothing refreshes them later.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelElement;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ModelLoadInfo {

	ModelElement<?> element;
	String label;
	long progress = 0;
	/**
	 * -1 means the size is unknown. getProgressPercent then returns 0.
	 */
	long total = -1;
	ModelLoadStatus status;
	String progressLabel;
	boolean isPostProcess;
	public static final String LOADING_PROCESS = "Process";

	/**
	 * Error takes priority over completion. Only an element that is neither goes on to
	 * updateProgress, which may turn LOADING into QUEUED.
	 */
	public ModelLoadInfo(ModelElement<?> element) {
		this.element = element;
		this.label = element.getDisplayName();
		if (element.hasError()) {
			status = ModelLoadStatus.ERROR;
			progressLabel = "Error";
		} else if (element.isLoadComplete()) {
			status = ModelLoadStatus.COMPLETE;
			progressLabel = "Finished";
		} else {
			status = ModelLoadStatus.LOADING;
			updateProgress();
		}
		// The raw values are stored after updateProgress runs, so these fields stay unscaled while
		// progressLabel may show a percentage or Kb/Mb.
		progress = element.getLoadProgress();
		total = element.getLoadSize();
	}

	private void updateProgress() {
		// The local float shadows the progress field, so scaling here changes only the label.
		float progress = element.getLoadProgress();
		if (progress >= 0f) {
			String type = "";
			long total = element.getLoadSize();
			// With a known size, progress 512 of 2048 gives "25.0%". Without one, 3000000 bytes
			// gives "2.9Mb" and 2048 gives "2.0Kb". Values of 1024 or less keep no unit.
			if (total > 0) {
				type = "%";
				progress = progress * 100 / total;
			} else if (progress > 1024) {
				if (progress > 1024*1024) {
					progress = progress / 1024 / 1024;
					type = "Mb";
				} else {
					progress = progress / 1024;
					type = "Kb";
				}
			}
			String loadPostProcessLabel = element.getLoadPostProcessLabel();
			// A non-empty post-process label replaces the numeric text and marks the record as
			// post-processing.
			if (StringUtils.isEmpty(loadPostProcessLabel)) {
				progressLabel = String.format("%.1f", progress) + type;
			} else {
				progressLabel = loadPostProcessLabel;
				isPostProcess = true;
			}
		} else {
			progressLabel = "Queued";
			status = ModelLoadStatus.QUEUED;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getProgress() {
		return progress;
	}

	public int getProgressPercent() {
		if (total > 0) {
			// Integer division truncates, so 999 of 1000 gives 99.
			return (int) (progress * 100 / total);
		}
		return 0;
	}

	public long getTotal() {
		return total;
	}

	public String getProgressLabel() {
		return progressLabel;
	}

	public boolean isPostProcess() {
		return isPostProcess;
	}

	public ModelLoadStatus getStatus() {
		return status;
	}

	public ModelElement<?> getElement() {
		return element;
	}

	public enum ModelLoadStatus {
		ERROR, LOADING, QUEUED, COMPLETE;

		public String getLabel() {
			// Turns the constant name into a capitalised word, for example LOADING becomes
			// "Loading".
			return name().charAt(0) + name().substring(1).toLowerCase(Locale.getDefault());
		}

	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && this.getClass().equals(o.getClass())) {
			ModelLoadInfo loadInfo = (ModelLoadInfo) o;
			result = progress == loadInfo.progress
					&& total == loadInfo.total
					&& status.equals(loadInfo.status);
		}
		return result;
	}

	@Override
	public String toString() {
		return "ModelLoadInfo("+
				"label=" + getLabel()+
				" progress=" + getProgressLabel() +
				")";
	}

}
