/*
 * GridView that draws cell border lines on top of its children once they are drawn. With no
 * children it draws an empty 4×4 grid of square cells sized from the view width. Otherwise it
 * takes the first child's position and size as the cell and works out column and row counts that
 * cover every child.
 */
package com.jalvezo.cloudplatform.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.jalvezo.cloudplatform.R;

public class LineGridView extends GridView {

	public LineGridView(Context context) {
		super(context);
	}

	public LineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after super puts the lines over the children rather than under them.
		super.dispatchDraw(canvas);

		Paint linePaint = new Paint();
		
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(getContext().getResources().getColor(R.color.line));

		int firX, firY, cellWidth, cellHeight, canvasWidth, canvasHeight;
		//获取GridView中的子View个数
		int childCount = getChildCount();
		//判断是view是否为空，为空分平均分割，不为空自适应
		if (childCount == 0) {
			//绘制区域的宽,这个宽度必须是整数
			canvasWidth = getWidth();
			//每格宽度（四列）
			cellWidth = canvasWidth / 4;
			//四行正方形格子的总高度
			canvasHeight = cellWidth * 4;
			// Empty case: a width of 1080 gives 270-px cells and a 1080-px-tall square grid
			// starting at the top-left corner.
			firX = 0;
			firY = 0;
			//绘制横线
			for (int i = 0; i <= 4; i++) {
				canvas.drawLine(firX, firY + i * cellWidth, firX + cellWidth * 4, firY + i * cellWidth, linePaint);
			}
			//绘制竖线
			for (int i = 0; i <= 4; i++) {
				if (i == 0) {
					canvas.drawLine(firX + i * cellWidth - (i == 4 ? 1 : 0), firY, firX + i * cellWidth - (i == 4 ? 1 : 0), firY + canvasHeight, linePaint);
				}
				if (i > 0 && i < 4) {
					canvas.drawLine(firX + i * cellWidth - (i == 4 ? 1 : 0), firY, firX + i * cellWidth - (i == 4 ? 1 : 0), firY + canvasHeight, linePaint);
				}
				if (i == 4) {
					// The rightmost line is pulled in 1 px so it stays inside the view, e.g.
					// 4*270-1 = 1079 for a 1080-px view.
					canvas.drawLine(firX + i * cellWidth - (i == 4 ? 1 : 0), firY, firX + i * cellWidth - (i == 4 ? 1 : 0), firY + canvasHeight, linePaint);
				}
			}
			childCount = 4*4+2;
		} else {
			//根据第一个子View的宽度计算列数和行数
			View localView = getChildAt(0);

			// Integer division, e.g. width 1080 with 270-px children gives 4 columns; 10 children
			// then need 10/4+1 = 3 rows, because 10%4 is not 0.
			int columnCount = getWidth() / localView.getWidth();
			int lineCount =  childCount % columnCount == 0 ? childCount / columnCount : childCount / columnCount + 1;


			int barHeight = getHeight() / localView.getHeight();
			
			//以第一个子View的位置和大小作为格子起点和尺寸
			firX = localView.getLeft();
			firY = localView.getTop();
			
			// Cell size comes from the first child's bounds, so every cell is assumed to match it.
			cellWidth = localView.getRight() - firX;
			cellHeight = localView.getBottom() - firY;
			
			//绘制横线
			for(int i = 0;i <= lineCount;i++) {
				canvas.drawLine(firX, firY + i * cellHeight, firX + cellWidth * columnCount, firY + i * cellHeight, linePaint);
			}
			
			//绘制竖线
			for(int i = 0;i <= columnCount;i++) {
				// As in the empty case, the last vertical line sits 1 px left so it is not clipped
				// at the right edge.
				canvas.drawLine(firX + i * cellWidth - (i == columnCount ? 1 : 0), firY, firX + i * cellWidth - (i == columnCount ? 1 : 0), firY + cellHeight * lineCount, linePaint);

			}
		}
		
		for(int i = 0; i < childCount; i++){

		}
	}

}
