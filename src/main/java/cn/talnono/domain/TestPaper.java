package cn.talnono.domain;

import java.io.Serializable;

public class TestPaper implements Serializable {
}
