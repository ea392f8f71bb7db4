/*
 * Runs the two preprocessing stages in order, first GenerateJson1.start() and then a new
 * GenerateJson2 started with 0; any IOException stops the run as a RuntimeException.
 */
package cn.alvevex;

import cn.alvevex.pre_process.GenerateJson1;
import cn.alvevex.pre_process.GenerateJson2;

import java.io.IOException;

public class Main {
    public static void main(String[] args) {
        try {
            GenerateJson1.start();
            GenerateJson2 stage2 = new GenerateJson2();
            stage2.start(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
