package cn.talnono.domain;

import java.io.Serializable;

public class Question implements Serializable {
}
