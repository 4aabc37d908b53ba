package com.evbetia.player.model.widget.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Container whose children are shown together as one group.
 *
 * @param <T> the widget model's own type
 */
public abstract class GroupWidgetModelBase<T extends GroupWidgetModelBase<T>> extends ContainerWidgetModel<T> {

    /**
     * Copies the group's size and look to another widget, such as a template built from the
     * group. The left and top stay the target's own: a template is placed inside the group's box.
     */
    public void assignPropertiesTo(WidgetModel<?> target) {
        target.id = id;
        target.name = name;
        target.objectType = objectType;
        target.width = width;
        target.height = height;
        target.rotation = rotation;
        target.keepAspectRatio = keepAspectRatio;
        target.adjustmentType = adjustmentType;
        target.backgroundFill = backgroundFill;
        target.frameStroke = frameStroke;
        target.touch = touch;
        target.actionTriggers = actionTriggers;
        target.clipPath = clipPath;
        target.normalizedCornerRadii = normalizedCornerRadii;
        target.timelineDuration = timelineDuration;
        target.renderId = renderId;
        target.setParent(this);
        target.setRoot(getRoot());
    }

    /**
     * A copy with copies of the children, so each copy can be given its own data.
     */
    @Override
    public Object clone() {
        GroupWidgetModelBase<?> copy = (GroupWidgetModelBase<?>) super.clone();
        List<WidgetModel<?>> copies = new ArrayList<>();
        for (WidgetModel<?> child : getChildren()) {
            WidgetModel<?> childCopy = (WidgetModel<?>) child.clone();
            childCopy.setParent(copy);
            copies.add(childCopy);
        }
        copy.setChildren(copies);
        return copy;
    }
}
