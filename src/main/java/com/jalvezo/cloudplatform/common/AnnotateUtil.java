package com.jalvezo.cloudplatform.common;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * 按@BindView注解查找控件并设置点击、长按监听(监听者为Activity本身)
 */
public class AnnotateUtil {
	public static void initBindView(Activity activity) {
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				BindView bindView = field.getAnnotation(BindView.class);
				if (bindView == null) continue;
				View view = activity.findViewById(bindView.id());
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (bindView.click()) view.setOnClickListener((View.OnClickListener) activity);
				if (bindView.longclick()) view.setOnLongClickListener((View.OnLongClickListener) activity);
			}
		}
	}
}
