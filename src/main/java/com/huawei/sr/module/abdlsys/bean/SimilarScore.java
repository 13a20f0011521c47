/*
 * Computes the absolute Pearson correlation between two series using BigDecimal sums. The
 * constructor stores both arrays and computes their means at once. pearson then builds the sum of
 * deviation products and the product of the two root sums of squares, and divides the first by the
 * second.
 */
package com.huawei.sr.module.abdlsys.bean;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 相关性
 *
 */
public class SimilarScore {
    private double [] xData;

    private double [] yData;

    private double xMeans;

    private double yMeans;

    /**
     * 构造函数
     *
     * @param abnormalArray 异常数据
     * @param rootCauseArray 根因数据
     */
    public SimilarScore(double[] abnormalArray, double[] rootCauseArray) {
        // Arrays are kept by reference, and a null array throws NullPointerException when getMeans
        // reads its length.
        this.xData = abnormalArray;
        this.yData = rootCauseArray;
        // Means are kept at double precision, not rounded, before deviations use them.
        this.xMeans = getMeans(xData);
        this.yMeans = getMeans(yData);
    }

    /**
     * 公式法计算pearson相似度分数
     *
     * @return pearson相似度分数
     */
    public double pearson() {
        // Empty or mismatched input scores 0; the equal-length check also keeps generateNumerator
        // from indexing past the end of yData.
        if (xData.length == 0 || yData.length == 0 || xData.length != yData.length) {
            return 0.00;
        }
        BigDecimal numerator = generateNumerator();
        // A zero numerator scores 0 before the denominator is built, which also covers either
        // series being constant.
        if (numerator.doubleValue() == 0) {
            return 0.00;
        }
        BigDecimal denominator = generateDenominator();
        if (denominator.doubleValue() == 0) {
            return 0.00;
        }
        // Rounds to two places half-down before taking the absolute value, so opposite trends also
        // score high: x={1,2,3} with y={6,4,2} gives a numerator of -4 over about 4, which is
        // -1.00 and is returned as 1.00.
        return numerator.divide(denominator, 2, BigDecimal.ROUND_HALF_DOWN).abs().doubleValue();
    }

    private double getMeans(double[] array) {
        BigDecimal sum = new BigDecimal("0");
        // An empty array yields a mean of 0.
        if (array.length == 0) {
            return sum.doubleValue();
        }
        for (double arr : array) {
            sum = sum.add(BigDecimal.valueOf(arr));
        }
        return sum.divide(BigDecimal.valueOf(array.length), MathContext.DECIMAL128).doubleValue();
    }

    private BigDecimal generateNumerator() {
        BigDecimal sum = new BigDecimal("0");
        for (int i = 0; i < xData.length; i++) {
            BigDecimal xD = BigDecimal.valueOf(xData[i]);
            BigDecimal xM = BigDecimal.valueOf(this.xMeans);
            BigDecimal yD = BigDecimal.valueOf(yData[i]);
            BigDecimal yM = BigDecimal.valueOf(this.yMeans);
            BigDecimal xResult = xD.subtract(xM);
            BigDecimal yResult = yD.subtract(yM);
            sum = sum.add(xResult.multiply(yResult));
        }
        return sum;
    }

    private BigDecimal generateDenominator() {
        BigDecimal xSum = new BigDecimal("0");
        BigDecimal result;
        for (double xDatum : xData) {
            BigDecimal xD = BigDecimal.valueOf(xDatum);
            BigDecimal xM = BigDecimal.valueOf(this.xMeans);
            result = xD.subtract(xM).pow(2);
            xSum = xSum.add(result);
        }
        BigDecimal ySum = new BigDecimal("0");
        for (double yDatum : yData) {
            BigDecimal yD = BigDecimal.valueOf(yDatum);
            BigDecimal yM = BigDecimal.valueOf(this.yMeans);
            result = yD.subtract(yM).pow(2);
            ySum = ySum.add(result);
        }
        // Square roots go through double, so this product carries double rounding; for example,
        // sqrt(2)*sqrt(8) comes out only about 4.
        BigDecimal xValue = BigDecimal.valueOf(Math.sqrt(xSum.doubleValue()));
        BigDecimal yValue = BigDecimal.valueOf(Math.sqrt(ySum.doubleValue()));
        return xValue.multiply(yValue);
    }
}
